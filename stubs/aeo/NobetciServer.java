/*
 * Stand-in for the Ankara pharmacists' chamber page http://www.aeo.org.tr/Sayfalar/Nobetci.aspx,
 * which can't be had here. Serves that page on 127.0.0.1 for the date in its "tarih" query
 * parameter (dd.MM.yyyy; today without one), with the map script that the app parses, built from
 * nobetci.txt beside this file. The app reaches it through the JVM's http.proxyHost/http.proxyPort.
 * Run from the project root: java -cp target/classes aeo.NobetciServer [port]
 */
package aeo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NobetciServer {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Chamber page on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Serves the page on the given port of 127.0.0.1; 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/Sayfalar/Nobetci.aspx", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			LocalDate date = query != null && query.startsWith("tarih=")
					? LocalDate.parse(query.substring(6), DATE) : LocalDate.now();
			byte[] body = page(rowsFor(date)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** The pharmacies on duty on the date: name, latitude, longitude, phone, district, address. */
	public static List<String[]> rowsFor(LocalDate date) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/aeo/nobetci.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				rows.add(line.split("\\|"));
			}
		}
		long groups = rows.stream().mapToInt(row -> Integer.parseInt(row[0])).max().orElse(0) + 1;
		List<String[]> onDuty = new ArrayList<>();
		for (String[] row : rows) {
			if (Integer.parseInt(row[0]) == date.toEpochDay() % groups) {
				onDuty.add(Arrays.copyOfRange(row, 1, row.length));
			}
		}
		return onDuty;
	}

	private static String page(List<String[]> rows) {
		List<String> markers = new ArrayList<>();
		for (String[] row : rows) {
			markers.add("{\"position\":{\"lat\":" + row[1] + ",\"lng\":" + row[2] + "},\"title\":\"" + escape(row[0])
					+ "\",\"info\":\"" + escape(row[0]) + "<br />" + escape(row[3]) + "<br />" + escape(row[4])
					+ "<br />" + escape(row[5]) + "\"}");
		}
		return "<html><head><title>Nöbetçi Eczaneler</title></head><body>\n<script type=\"text/javascript\">\n"
				+ "$create(Artem.Google.MarkersBehavior, {\"markerOptions\":[" + String.join(",", markers)
				+ "],\"name\":\"ctl00$Middle$GoogleMap1_GoogleMarkers\"}, null, null, null);\n</script>\n</body></html>\n";
	}

	/** HTML-escapes text as the page carries it, which also keeps it inside a JSON string. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
