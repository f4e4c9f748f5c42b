/*
 * Defines the picocli command whose options picocli fills before call runs. call prints the build
 * version, rejects an unknown method name, initialises the signing service with the container name
 * and password, then passes method and option to the agent service; its return of 0 becomes the
 * exit code.
 */
package by.telvavan.udfl.cli;

import by.telvavan.udfl.model.MethodElement;
import by.telvavan.udfl.service.AgentService;
import by.telvavan.udfl.service.AvJceService;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@Component
@CommandLine.Command(name = "udfl-agent-cli.jar", mixinStandardHelpOptions = true, description = "Udfl Agent CLI")
public class AgentCommand implements Callable<Integer> {

	@Autowired
	private BuildProperties buildProperties;

	private AvJceService avJceService;
	private AgentService agentService;

	public AgentCommand(AvJceService avJceService, AgentService agentService) {
		this.avJceService = avJceService;
		this.agentService = agentService;
	}

	@CommandLine.Option(names = { "-m", "--method" }, paramLabel = "<arg>", required = true, description = "- вызываемый метод (send, status, valid)")
	String method;
	@CommandLine.Option(names = { "-o", "--option" }, paramLabel = "<arg>", required = true, description = "- параметр для обработки (путь к директории, идентификатор запроса и т.д.)")
	String option;
	@CommandLine.Option(names = { "-n", "--name" }, paramLabel = "<arg>", required = false, description = "- имя контейнера ЭЦП")
	String name;
	@CommandLine.Option(names = { "-p", "--password" }, paramLabel = "<arg>", required = false, description = "- пароль к контейнеру ЭЦП")
	String password;

	@Override
	public Integer call() throws Exception {
		System.out.println("version: " + buildProperties.getVersion());
		// Throws IllegalArgumentException for anything other than send, status or valid, before
		// any service is touched, so picocli yields a nonzero code instead of 0.
		MethodElement.control(method);
		System.out.println("Started working...");
		// Name and password are optional options and may reach init as null.
		avJceService.init(name, password);
		agentService.processing(method, option);
		System.out.println("Work completed.");
		return 0;
	}
}
