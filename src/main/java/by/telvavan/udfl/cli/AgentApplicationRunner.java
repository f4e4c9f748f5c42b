/*
 * Bridges Spring Boot and picocli: once the context starts, run hands the arguments to picocli,
 * which drives AgentCommand, and the resulting code is stored so Spring's exit handling can report
 * it.
 */
package by.telvavan.udfl.cli;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@Component
public class AgentApplicationRunner implements CommandLineRunner, ExitCodeGenerator {

	private final AgentCommand agentCommand;
	private final CommandLine.IFactory factory;
	/**
	 * Stays 0 until run finishes; read back by getExitCode.
	 */
	private int exitCode;

	// constructor injection
	public AgentApplicationRunner(AgentCommand agentCommand, CommandLine.IFactory factory) {
		this.agentCommand = agentCommand;
		this.factory = factory;
	}

	@Override
	public void run(String... args) throws Exception {
		// let picocli parse command line args and run the business logic
		exitCode = new CommandLine(agentCommand, factory).execute(args);
	}

	@Override
	public int getExitCode() {
		return exitCode;
	}
}
