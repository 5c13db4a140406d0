// A stand-in for an editor's DAP client (the debugger of a code editor): it connects to the
// program's Debug Adapter Protocol port, sends a scripted list of requests and prints every
// response and event that comes back. Not part of the program; run it without a build:
//
//   java stubs/DapClient.java PORT SCRIPT          (SCRIPT: a file with one step a line)
//   java stubs/DapClient.java PORT STEP [STEP ...]  (the steps as arguments)
//
// Steps:
//   COMMAND [ARGUMENTS]  sends the request COMMAND with the JSON object ARGUMENTS and waits for its
//                        response, e.g.  launch {"program":"game.sms","stopOnEntry":true}
//   {...}                sends the JSON text as it is (a whole message) and waits for the response
//                        to its "seq", if it has one
//   wait EVENT           waits for the event EVENT (unless it came since the previous wait),
//                        e.g.  wait stopped
//   # ...                a comment
// Sent messages are printed after "-> ", received ones after "<- ". A wait ends after 10 seconds
// with "(timed out)" and the script goes on.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DapClient {

	private static final Pattern SEQ = Pattern.compile("\"seq\"\\s*:\\s*(\\d+)");

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: java stubs/DapClient.java PORT SCRIPT | STEP...");
			System.exit(2);
		}
		List<String> steps = args.length == 2 && Files.isRegularFile(Path.of(args[1]))
				? Files.readAllLines(Path.of(args[1])) : Arrays.asList(args).subList(1, args.length);
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[0]))) {
			socket.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int seq = 0;
			// The messages received since the last wait; the awaited event may be among them
			List<String> received = new ArrayList<String>();
			for (String step : steps) {
				step = step.trim();
				if (step.isEmpty() || step.startsWith("#")) {
					continue;
				}
				String awaited;
				boolean waiting = step.startsWith("wait ");
				if (waiting) {
					awaited = "\"event\"\\s*:\\s*\"" + Pattern.quote(step.substring(5).trim()) + "\"";
					boolean arrived = received.stream().anyMatch(Pattern.compile(awaited).asPredicate());
					received.clear();
					if (arrived) {
						continue;
					}
				} else {
					String message;
					int requestSeq = -1;
					if (step.startsWith("{")) {
						message = step;
						Matcher m = SEQ.matcher(step);
						if (m.find()) {
							requestSeq = Integer.parseInt(m.group(1));
							seq = Math.max(seq, requestSeq);
						}
					} else {
						requestSeq = ++seq;
						String[] parts = step.split("\\s+", 2);
						message = "{\"seq\":" + requestSeq + ",\"type\":\"request\",\"command\":\"" + parts[0] + "\""
								+ (parts.length > 1 ? ",\"arguments\":" + parts[1] : "") + "}";
					}
					byte[] content = message.getBytes(StandardCharsets.UTF_8);
					out.write(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(content);
					out.flush();
					System.out.println("-> " + message);
					if (requestSeq < 0) {
						continue;
					}
					awaited = "\"request_seq\"\\s*:\\s*" + requestSeq + "\\b";
				}
				// Print what arrives until the awaited message
				Pattern pattern = Pattern.compile(awaited);
				try {
					String message;
					do {
						message = read(in);
						if (message == null) {
							System.out.println("(connection closed)");
							return;
						}
						System.out.println("<- " + message);
						if (!waiting) {
							received.add(message);
						}
					} while (!pattern.matcher(message).find());
				} catch (SocketTimeoutException e) {
					System.out.println("(timed out)");
				}
			}
		}
	}

	/**
	 * Reads one Content-Length framed message; null at the end of the connection.
	 */
	private static String read(InputStream in) throws IOException {
		int length = -1;
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0) {
					return null;
				}
				line.write(c);
			}
			String header = line.toString(StandardCharsets.US_ASCII).trim();
			if (header.isEmpty()) {
				break;
			}
			if (header.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		return new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}
}
