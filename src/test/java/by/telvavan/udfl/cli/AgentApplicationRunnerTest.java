/*
 * Drives AgentApplicationRunner in its valid, send and status modes, and checks what each leaves
 * in the packages folder and what reaches the listener. The static set-up builds the container and
 * listener once and shares them with every Spring context the class creates. It points the
 * container, send and status URLs, status folder and row limit at them. Before each test a fresh
 * folder is made, the recorded posts are cleared and the reply status goes back to 200. The
 * listener thread and the test thread share posts and answer.
 */
package by.telvavan.udfl.cli;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the jobs through AgentApplicationRunner as the program does, with a keytool-made PKCS#12
 * container and an HTTP listener on localhost that records each post and answers "reply-N" with
 * the status in answer.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class AgentApplicationRunnerTest {

	/**
	 * GOOD's year and version agree with those in NAME, and it holds one docagent, within the
	 * max-row limit of 1; the tests derive each failing package by editing this text.
	 */
	private static final String GOOD = "{\"pckagent\":{\"pckagentinfo\":{\"ngod\":2026,\"ntype\":1,\"vexec\":\"Иванов И.И.\","
			+ "\"vunp\":\"123456789\",\"vphn\":\"+375171234567\",\"nmns\":101},\"docagent\":[{\"docagentinfo\":"
			+ "{\"vfam\":\"Петров\",\"vname\":\"Петр\",\"votch\":\"Петрович\",\"cln\":\"3010190A001PB1\"},\"nmonth\":1}]}}";
	private static final String NAME = "D123456789_2026_1_0001_20261217100000";

	/**
	 * These are static because the property source is static and runs again for each new context;
	 * the null check on root keeps the container and listener from being built twice.
	 */
	private static Path root;
	private static HttpServer listener;
	private static final List<String[]> posts = new ArrayList<>();
	/**
	 * Volatile because the test thread writes it and the listener's thread reads it.
	 */
	private static volatile int answer;

	@Autowired
	private AgentApplicationRunner runner;

	private Path dir;

	@DynamicPropertySource
	static void setUp(DynamicPropertyRegistry registry) throws Exception {
		if (root == null) {
			// Files.createDirectories makes sure target exists before the temporary folder is
			// created inside it.
			root = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "agent");
			// The alias agent and password secret1 are the values the send and status tests pass
			// with -n and -p.
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=Test Agent", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", root.resolve("container.p12").toString(), "-storepass", "secret1")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			assertThat(keytool.waitFor()).isZero();
			// Port 0 lets the system pick a free port; the URL reads it back from the listener's
			// address.
			listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			listener.createContext("/", exchange -> {
				byte[] reply;
				synchronized (posts) {
					posts.add(new String[] { exchange.getRequestURI().getPath(),
							new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) });
					// The count is read under the same lock as the add, so replies are numbered in
					// posting order, starting at reply-1 after each clear.
					reply = ("reply-" + posts.size()).getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(answer, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			listener.start();
		}
		String url = "http://localhost:" + listener.getAddress().getPort();
		registry.add("jce.container", () -> root.resolve("container.p12").toString());
		registry.add("app.config.url.send", () -> url + "/send");
		registry.add("app.config.url.status", () -> url + "/status");
		registry.add("app.config.folder-save-status", () -> root.resolve("status").toString());
		// A limit of 1 is what makes the two-docagent package fail.
		registry.add("app.config.max-row", () -> "1");
	}

	@AfterAll
	static void stop() {
		listener.stop(0);
	}

	@BeforeEach
	void newFolder() throws Exception {
		// Creating the folder under root keeps each test's packages apart from the others.
		dir = Files.createTempDirectory(root, "packages");
		posts.clear();
		answer = 200;
	}

	/**
	 * The exit code is read from the runner after the run, because run itself returns nothing.
	 */
	private int run(String... args) throws Exception {
		runner.run(args);
		return runner.getExitCode();
	}

	private void write(String name, String json) throws Exception {
		Files.writeString(dir.resolve(name + ".json"), json);
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void validChecksEveryPackageAndWritesItsErrors() throws Exception {
		String longName = "Ф".repeat(101);
		write(NAME, GOOD);
		// The trailing comma is removed with vunp so the text stays valid JSON.
		write(NAME + "_1", GOOD.replace("\"vunp\":\"123456789\",", ""));
		write("report", GOOD);
		write(NAME + "_2", "not json");
		write("D123456789_2025_2_0001_20261217100000", GOOD);
		write(NAME + "_3", GOOD.replace("\"Петров\"", "\"" + longName + "\""));
		// Closing the first docagent and opening another with nmonth 2 gives 2 docagents against
		// the limit of 1.
		write(NAME + "_4", GOOD.replace("}]}}", "},{\"nmonth\":2}]}}"));
		write("_" + NAME, GOOD);

		assertThat(run("-m", "valid", "-o", dir.toString())).isZero();

		assertThat(dir.resolve(NAME + ".err")).doesNotExist();
		// The trailing space stops the match at vunp rather than at a longer path that begins with
		// it.
		assertThat(read(NAME + "_1.err")).contains("$.pckagent.pckagentinfo.vunp ");
		assertThat(read("report.err")).startsWith("Имя файла [report.json] не соответствует маске");
		assertThat(read(NAME + "_2.err")).contains("не соответствует формату JSON");
		assertThat(read("D123456789_2025_2_0001_20261217100000.err"))
				.contains("Год [2025] в наименовании файла не совпадает с [2026] в файле")
				.contains("Версия [2] в наименовании файла отличается от версии [1] в файле");
		// The expected line holds the pointer, the MAX_LENGTH text filled with vfam and 100, the
		// person's name and cln, the month code and the value, and then the field's schema
		// description, all joined by "; ".
		assertThat(read(NAME + "_3.err")).isEqualTo("/pckagent/docagent/0/docagentinfo/vfam; Длина поля vfam превышает 100 символов: "
				+ "\"Фамилия\". " + longName + " Петр Петрович, 3010190A001PB1. Код месяца: 1. Значение поля: " + longName
				+ "; Фамилия физического лица");
		assertThat(read(NAME + "_4.err")).isEqualTo("Файл содержит 2 справок. Максимум: 1");
		assertThat(read("_" + NAME + ".err")).startsWith("Имя файла [_" + NAME + ".json] не соответствует маске");
		assertThat(Files.list(dir).filter(path -> path.toString().endsWith(".json")).count()).isEqualTo(8);
		assertThat(posts).isEmpty();

		assertThat(run("-m", "valid", "-o", dir.resolve("missing").toString())).isNotZero();
	}

	/**
	 * picocli takes the command's current field values as defaults, so a fresh context follows the
	 * wrong password.
	 */
	@Test
	@DirtiesContext
	void unknownMethodEndsBeforeTheContainerIsOpened(CapturedOutput output) throws Exception {
		// If the container were opened, the wrong password would make it fail, so output without
		// "PrivateKey" shows the run stopped at the -m check.
		assertThat(run("-m", "check", "-o", dir.toString(), "-n", "agent", "-p", "wrong")).isNotZero();
		assertThat(output).contains("The argument 'check' doesn't valid for parameter -m!").doesNotContain("PrivateKey");
	}

	@Test
	void sendSignsZipsAndPostsValidPackages() throws Exception {
		write(NAME, GOOD);
		write(NAME + "_1", GOOD.replace("\"vunp\":\"123456789\",", ""));

		assertThat(run("-m", "send", "-o", dir.toString(), "-n", "agent", "-p", "secret1")).isZero();

		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(NAME + ".zip"))))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		assertThat(entries.keySet()).containsExactlyInAnyOrder(NAME + ".json", NAME + ".sgn");
		assertThat(new String(entries.get(NAME + ".json"), StandardCharsets.UTF_8)).isEqualTo(GOOD);
		// The signature is detached, so the content is given separately from the .json entry
		// before verifying.
		CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(entries.get(NAME + ".json")), entries.get(NAME + ".sgn"));
		assertThat(verifies(signature)).isTrue();
		assertThat(read(NAME + ".send")).isEqualTo("reply-1");
		assertThat(dir.resolve(NAME + ".json")).doesNotExist();

		assertThat(read(NAME + "_1.err")).contains("vunp");
		assertThat(dir.resolve(NAME + "_1.json")).exists();
		assertThat(posts).hasSize(1);
		assertThat(posts.get(0)[0]).isEqualTo("/send");
		assertThat(posts.get(0)[1]).contains("name=\"client\"", "name=\"docType\"", "name=\"files\"; filename=\"" + NAME + ".zip\"");

		// posts is not cleared, so this post is answered reply-2 with status 500.
		answer = 500;
		write(NAME + "_2", GOOD);
		assertThat(run("-m", "send", "-o", dir.toString(), "-n", "agent", "-p", "secret1")).isZero();
		assertThat(read(NAME + "_2.err")).contains("500", "reply-2");
		assertThat(dir.resolve(NAME + "_2.json")).exists();
		assertThat(dir.resolve(NAME + "_2.send")).doesNotExist();

		assertThat(run("-m", "send", "-o", dir.resolve("missing").toString(), "-n", "agent", "-p", "secret1")).isNotZero();
	}

	@Test
	void statusPostsTheSignedIdAndSavesTheReply() throws Exception {
		assertThat(run("-m", "status", "-o", "id-42", "-n", "agent", "-p", "secret1")).isZero();

		assertThat(posts).hasSize(1);
		assertThat(posts.get(0)[0]).isEqualTo("/status");
		// The regex assumes the whole body is exactly that one-field object.
		String cms = posts.get(0)[1].replaceAll("^\\{\"cms\":\"(.*)\"}$", "$1");
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(cms));
		assertThat((byte[]) signed.getSignedContent().getContent()).isEqualTo("id-42".getBytes(StandardCharsets.UTF_8));
		assertThat(verifies(signed)).isTrue();
		// The reply is saved as the id plus .json under the status folder set up above.
		assertThat(Files.readString(root.resolve("status").resolve("id-42.json"))).isEqualTo("reply-1");
	}

	@Test
	@DirtiesContext(methodMode = DirtiesContext.MethodMode.BEFORE_METHOD)
	void sendWithoutContainerEndsWithoutPosting(CapturedOutput output) throws Exception {
		write(NAME, GOOD);

		assertThat(run("-m", "send", "-o", dir.toString())).isNotZero();

		assertThat(output).contains("Error obtain UserCertificate!");
		assertThat(dir.resolve(NAME + ".json")).exists();
		assertThat(posts).isEmpty();
	}

	/**
	 * A start that fails, here on a setting that is no number, must not report success.
	 */
	@Test
	void failedStartExitsNonZero() throws Exception {
		// A separate JVM is needed to see a real process exit code; "many" cannot be converted to
		// the numeric max-row setting.
		Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dapp.config.max-row=many", "by.telvavan.udfl.UdflAgentApplication",
				"-m", "valid", "-o", dir.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertThat(app.waitFor()).isNotZero();
	}

	/**
	 * Checks the first signer against the certificate embedded under its signer id, which proves
	 * the content matches that certificate's key but says nothing about where the certificate came
	 * from.
	 */
	private static boolean verifies(CMSSignedData signed) throws Exception {
		SignerInformation signer = signed.getSignerInfos().iterator().next();
		X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
	}
}
