/*
 * Boots Spring, scanning both listed packages, and hands the context's exit code to System.exit.
 */
package by.telvavan.udfl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan(basePackages = { "by.telvavan.jce", "by.telvavan.udfl" })
public class UdflAgentApplication {

	public static void main(String[] args) {
		try {
			System.exit(SpringApplication.exit(SpringApplication.run(UdflAgentApplication.class, args)));
		} catch (Exception e) {
			// Failures while starting or running print only the message and end the process with
			// status 1.
			System.err.println("Ooops! " + e.getMessage());
			System.exit(1);
		}
	}
}
