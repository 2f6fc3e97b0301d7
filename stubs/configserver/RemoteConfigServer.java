/*
 * Stand-in for the remote config service that ContainerModel asks when msgframe.config.type is
 * remote; no package serves it. It answers POST /api/getMsgframeConfig from msgframe-config.xml
 * and destination_rule.xml in a folder, after checking the token.
 */
package configserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RemoteConfigServer {
	private final HttpServer server;
	private final File dir;
	private final String token;

	public RemoteConfigServer(int port, File dir, String token) throws Exception {
		this.dir = dir;
		this.token = token;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/api/getMsgframeConfig", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		JSONObject answer = new JSONObject();
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject request = JSONObject.parseObject(body);
			if (!"POST".equals(exchange.getRequestMethod()) || request == null
					|| !token.equals(request.getString("token"))) {
				answer.put("retCode", "401");
				answer.put("retInfo", "token校验失败");
			} else {
				JSONObject result = new JSONObject();
				result.put("msgframe-config", read("msgframe-config.xml"));
				result.put("destination-rule", read("destination_rule.xml"));
				JSONObject data = new JSONObject();
				data.put("result", result.toJSONString());
				answer.put("retCode", "200");
				answer.put("data", data);
			}
		} catch (Exception e) {
			answer.put("retCode", "500");
			answer.put("retInfo", String.valueOf(e.getMessage()));
		}
		byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}
}
