/*
 * Stand-in for the forum's server, which can't be had: stores uploaded pictures with a thumbnail and
 * answers the SOAP call bbsforumpublish. Run: java stubs/ForumServer.java PORT FOLDER [points experience]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class ForumServer {

	public static void main(String[] args) throws IOException {
		boolean grants = args.length > 3;
		start(Integer.parseInt(args[0]), new File(args[1]), grants ? Integer.parseInt(args[2]) : 0, grants ? Integer.parseInt(args[3]) : 0);
	}

	public static HttpServer start(int port, File folder, int points, int experience) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upload", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			byte[] bytes = exchange.getRequestBody().readAllBytes();
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null) {
				reply(exchange, "0");
				return;
			}
			File pic = new File(folder, URI.create(query.get("pic")).getPath());
			pic.getParentFile().mkdirs();
			Files.write(pic.toPath(), bytes);
			int width = Math.min(100, image.getWidth());
			int height = Math.max(1, image.getHeight() * width / image.getWidth());
			BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			thumb.createGraphics().drawImage(image, 0, 0, width, height, null);
			String thumbPath = URI.create(query.get("thumb")).getPath();
			File thumbFile = new File(folder, thumbPath);
			thumbFile.getParentFile().mkdirs();
			ImageIO.write(thumb, thumbPath.substring(thumbPath.lastIndexOf('.') + 1), thumbFile);
			reply(exchange, "1");
		});
		server.createContext("/service", exchange -> {
			String json;
			try {
				Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
				String forumId = text(call, "bbsforumid");
				String replyId = text(call, "replyid");
				String userId = text(call, "userid");
				String type = text(call, "type");
				if (call.getElementsByTagName("bbsforumpublish").getLength() == 0 || forumId.isEmpty() || userId.isEmpty()) {
					json = "{\"info\":\"400\"}";
				} else {
					System.out.println("published type " + type + " forum " + forumId + " reply " + replyId + " by " + userId);
					json = "{\"info\":\"500\",\"data\":{\"bbsforumid\":" + quote(forumId) + ",\"replyid\":" + quote(replyId) + ",\"userid\":" + quote(userId)
							+ ",\"type\":" + quote(type) + ",\"add_jifen\":" + points + ",\"add_empiric\":" + experience + "}}";
				}
			} catch (Exception e) {
				json = "{\"info\":\"400\"}";
			}
			reply(exchange, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<bbsforumpublishResponse xmlns=\"http://tempuri.org/\"><bbsforumpublishResult>" + json.replace("&", "&amp;").replace("<", "&lt;")
					+ "</bbsforumpublishResult></bbsforumpublishResponse></soap:Body></soap:Envelope>");
		});
		server.start();
		return server;
	}

	private static String text(Document call, String name) {
		Node node = call.getElementsByTagName(name).item(0);
		return node == null ? "" : node.getTextContent();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
