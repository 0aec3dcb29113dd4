// A stand-in for a phpIPAM server, for trying and testing the client here: the part of its REST API
// that PhpipamClient calls, served on 127.0.0.1 from a JSON data file. Not the real server.
package phpipam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PhpipamStub {
	private final JSONObject data;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public PhpipamStub(int port, String dataFile) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new PhpipamStub(Integer.parseInt(args[0]), args[1]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// paths are /api/{app}/{controller}/[{id}/[{child}/]]
	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String controller = path.length > 3 ? path[3] : "";
		JSONObject reply = new JSONObject();
		// The app segment in path[2] is never checked here, unlike phpIPAM, which rejects an
		// unknown app id.
		if (controller.equals("user") && path.length == 4 && exchange.getRequestMethod().equals("POST")) {
			String[] user = basicAuth(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null || user[0].isEmpty()) {
				reply.put("code", 401);
				reply.put("message", "Please provide username and password");
			} else if (user[1].equals(data.getJSONObject("users").getString(user[0]))) {
				String token = UUID.randomUUID().toString();
				// Tokens stay valid until the stub stops, unlike phpIPAM, whose tokens expire
				// after a set time.
				tokens.add(token);
				reply.put("code", 200);
				reply.put("data", Collections.singletonMap("token", token));
			} else {
				reply.put("code", 500);
				reply.put("message", "Invalid username or password");
			}
		} else if (!tokens.contains(exchange.getRequestHeaders().getFirst("token"))) {
			reply.put("code", 403);
			reply.put("message", "Invalid or missing token");
		} else if (controller.equals("sections") && path.length == 4) {
			reply.put("code", 200);
			reply.put("data", data.getJSONArray("sections"));
		} else if (controller.equals("sections") && path.length == 5) {
			JSONArray section = where("sections", "id", path[4]);
			if (section.isEmpty()) {
				reply.put("code", 404);
				reply.put("message", "Section not found");
			} else {
				reply.put("code", 200);
				reply.put("data", section.get(0));
			}
		} else if (controller.equals("sections") && path.length == 6 && path[5].equals("subnets")) {
			reply.put("code", 200);
			reply.put("data", where("subnets", "sectionId", path[4]));
		} else if (controller.equals("subnets") && path.length == 6 && path[5].equals("addresses")) {
			reply.put("code", 200);
			reply.put("data", where("addresses", "subnetId", path[4]));
		} else {
			reply.put("code", 400);
			reply.put("message", "Invalid request");
		}
		byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.getIntValue("code"), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String[] basicAuth(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String user = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return user.contains(":") ? user.split(":", 2) : null;
	}

	private JSONArray where(String table, String field, String value) {
		JSONArray rows = new JSONArray();
		for (Object row : data.getJSONArray(table)) {
			if (value.equals(((JSONObject) row).getString(field))) {
				rows.add(row);
			}
		}
		return rows;
	}
}
