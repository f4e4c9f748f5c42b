/*
 * Stand-in for the receiving server behind app.config.url.send and app.config.url.status (the
 * real one can't be had here). JDK only, on localhost: java stubs/UdflServer.java PORT FOLDER
 * - POST /udfl/send: multipart with a "files" part holding X.zip, accepted when the zip holds X.json
 *   and its signature X.sgn; kept as FOLDER/ID/X.zip under a new ID.
 * - POST /udfl/status: {"cms":"<base64>"}, a CMS whose signed content is an ID given out before.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UdflServer {

	private static final String STATUS = "RECEIVED";
	private static final Pattern FILES_PART = Pattern.compile("name=\"files\"; filename=\"([^\"]+)\"");
	private static final Pattern CMS = Pattern.compile("\"cms\"\\s*:\\s*\"([^\"]*)\"");
	private static Path folder;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		folder = Files.createDirectories(Path.of(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/udfl/send", exchange -> handle(exchange, true));
		server.createContext("/udfl/status", exchange -> handle(exchange, false));
		server.start();
		System.out.println("UdflServer listens on http://localhost:" + port + "/udfl/, packages in " + folder);
	}

	private static void handle(HttpExchange exchange, boolean send) throws IOException {
		String[] reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			reply = send ? send(exchange.getRequestHeaders().getFirst("Content-Type"), body) : status(body);
		} catch (RuntimeException e) {
			reply = error(400, "Bad request: " + e);
		}
		byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
		System.out.println(exchange.getRequestURI() + " -> " + reply[0] + " " + reply[1]);
	}

	/** Returns {HTTP code, JSON body}. */
	private static String[] send(String contentType, byte[] body) throws IOException {
		// ISO-8859-1 maps each byte to one char, so the binary zip survives the string split.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : text.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher file = FILES_PART.matcher(part);
			if (headersEnd < 0 || !file.find() || file.start() > headersEnd) {
				continue;
			}
			String fileName = file.group(1);
			byte[] zip = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			String baseName = fileName.replaceFirst("\\.zip$", "");
			List<String> entries = zipEntries(zip);
			if (!entries.contains(baseName + ".json") || !entries.contains(baseName + ".sgn")) {
				return error(400, "The zip " + fileName + " must hold " + baseName + ".json and " + baseName + ".sgn, it holds " + entries);
			}
			String id = UUID.randomUUID().toString();
			Files.write(Files.createDirectories(folder.resolve(id)).resolve(fileName), zip);
			return new String[] { "200", json(id, fileName) };
		}
		return error(400, "No 'files' part in the request");
	}

	private static String[] status(byte[] body) throws IOException {
		Matcher cms = CMS.matcher(new String(body, StandardCharsets.UTF_8));
		if (!cms.find()) {
			return error(400, "No 'cms' in the request");
		}
		String id = new String(signedContent(Base64.getDecoder().decode(cms.group(1))), StandardCharsets.UTF_8);
		try (Stream<Path> ids = Files.list(folder)) {
			if (ids.noneMatch(path -> path.getFileName().toString().equals(id))) {
				return error(404, "Package " + id + " not found");
			}
		}
		try (Stream<Path> files = Files.list(folder.resolve(id))) {
			return new String[] { "200", json(id, files.findFirst().orElseThrow().getFileName().toString()) };
		}
	}

	private static List<String> zipEntries(byte[] zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	/**
	 * The eContent of a DER CMS: ContentInfo { OID, [0] SignedData { version, digestAlgorithms,
	 * encapContentInfo { OID, [0] OCTET STRING } ... } }.
	 */
	private static byte[] signedContent(byte[] cms) {
		int[] contentInfo = der(cms, 0);
		int[] explicitSignedData = der(cms, der(cms, contentInfo[0])[1]);
		int[] signedData = der(cms, explicitSignedData[0]);
		int[] digestAlgorithms = der(cms, der(cms, signedData[0])[1]);
		int[] encapContentInfo = der(cms, digestAlgorithms[1]);
		int[] contentType = der(cms, encapContentInfo[0]);
		if (contentType[1] == encapContentInfo[1]) {
			throw new IllegalArgumentException("the CMS is detached and carries no id");
		}
		int[] octets = der(cms, der(cms, contentType[1])[0]);
		return Arrays.copyOfRange(cms, octets[0], octets[1]);
	}

	/** {start, end} of the value of the DER element at pos. */
	private static int[] der(byte[] data, int pos) {
		int length = data[pos + 1] & 0xff;
		int start = pos + 2;
		if (length > 0x7f) {
			int bytes = length & 0x7f;
			length = 0;
			for (int i = 0; i < bytes; i++) {
				length = (length << 8) | (data[start++] & 0xff);
			}
		}
		return new int[] { start, start + length };
	}

	private static String json(String id, String fileName) {
		return "{\"id\":\"" + id + "\",\"fileName\":\"" + escape(fileName) + "\",\"status\":\"" + STATUS + "\"}";
	}

	private static String[] error(int code, String message) {
		return new String[] { String.valueOf(code), "{\"error\":\"" + escape(message) + "\"}" };
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
