// Stand-in for the society's sign-in server, which is not reachable here. It listens on this machine only, checks a
// posted form's username and password against the users it is given, and answers the JSON that
// AAGBIUserAuthenticationHandle.verifyResponse reads: a "message" ("success" or the error) and, on success, the
// user's "roles" (role "8" is a member), nested under "response_config".
// Start: java -cp target/classes example.society.SignInServer PORT NAME:PASSWORD:ROLE[,ROLE] ...
package example.society;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignInServer {
	/** user name to {name, password, roles} */
	final Map<String, String[]> iUsers = new HashMap<String, String[]>();
	final HttpServer iServer;

	public SignInServer(int aPort, String... aUsers) throws IOException {
		for (String user : aUsers) {
			String[] fields = user.split(":", 3);
			iUsers.put(fields[0], fields);
		}
		iServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		iServer.createContext("/", this::answer);
		iServer.start();
	}

	public int port() {
		return iServer.getAddress().getPort();
	}

	public void stop() {
		iServer.stop(0);
	}

	void answer(HttpExchange aExchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		String[] user = iUsers.get(form.get("username"));
		String json;
		if (user == null || !user[1].equals(form.get("password"))) {
			json = "{\"message\":\"Wrong user name or password\"}";
		} else {
			StringBuilder roles = new StringBuilder();
			for (String role : user.length > 2 ? user[2].split(",") : new String[0]) {
				roles.append(roles.length() == 0 ? "" : ",").append('"').append(role).append("\":\"").append(role).append('"');
			}
			json = "{\"message\":\"success\",\"roles\":{" + roles + "}}";
		}
		byte[] body = ("{\"response_config\":" + json + "}").getBytes(StandardCharsets.UTF_8);
		aExchange.getResponseHeaders().set("Content-Type", "application/json");
		aExchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		SignInServer server = new SignInServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Sign-in stand-in listening on http://127.0.0.1:" + server.port());
	}
}
