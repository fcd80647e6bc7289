// Stand-in for the weather web service that the app asks (WeatherAdapter); the real one can't be
// had here. A small HTTP server on loopback that answers GET /forecast?city=NAME from a data file.
//
//   java stubs/WeatherServer.java PORT DATAFILE      (PORT 0 takes a free port)
//
// It prints "listening on PORT" once ready. Each line of DATAFILE (# starts a comment) is
//   city|current|brief|icon0,high0,low0|icon1,high1,low1|...|icon5,high5,low5
// with temperatures in Celsius. The answer is a JSON object of the app's weather columns: day0 is
// the time of the answer, day1..day5 the following days. A city not in the file gets 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    public static void main(String[] args) throws IOException {
        Map<String, String[]> cities = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split("\\|");
                cities.put(fields[0].trim().toLowerCase(), fields);
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/forecast", exchange -> answer(exchange, cities));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> cities) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String city = query == null || !query.startsWith("city=") ? ""
                : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
        String[] fields = cities.get(city.trim().toLowerCase());
        if (fields == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long now = System.currentTimeMillis();
        StringBuilder json = new StringBuilder("{\"curr\":").append(fields[1].trim())
                .append(",\"brief0\":\"").append(fields[2].trim().replace("\\", "\\\\").replace("\"", "\\\""))
                .append('"');
        for (int day = 0; day <= 5; day++) {
            String[] forecast = fields[3 + day].split(",");
            json.append(",\"day").append(day).append("\":").append(now + day * DAY)
                    .append(",\"icon").append(day).append("\":").append(forecast[0].trim())
                    .append(",\"high").append(day).append("\":").append(forecast[1].trim())
                    .append(",\"low").append(day).append("\":").append(forecast[2].trim());
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
