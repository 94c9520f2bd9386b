// Stand-in for the receipt OCR web service that ReceiptOcr posts to, used in development and tests only.
package stubocr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /api/receipt/v1/verbose/encoded with header apikey (any non-empty key: the caller's own) and the JSON body
 * {"image": base64, "filename": ..., "contentType": ...}. The image is read by Debian's tesseract (package
 * tesseract-ocr, on the PATH); the answer carries the fields ReceiptOcr reads:
 *   totalAmount {data, confidenceLevel, currencyCode}  the amount on the line that says TOTALE/TOTAL/IMPORTO
 *   date {data (ISO, yyyy-MM-ddT00:00:00.000Z), confidenceLevel}  the first dd/mm/yyyy (or yyyy-mm-dd) date
 *   merchantCountryCode {data, confidenceLevel}  not read from the image: confidence 0
 * A field not found in the text is sent without data; confidence is tesseract's word confidence / 100.
 * Run alone: java -cp target/classes stubocr.OcrServer 8086, and point the app at it with
 * -Dmypayroll.ocr=http://127.0.0.1:8086/api/receipt/v1/verbose/encoded.
 */
public class OcrServer {
    static final String PATH = "/api/receipt/v1/verbose/encoded";
    private static final Pattern AMOUNT = Pattern.compile("(\\d{1,6})[.,](\\d{2})(?!\\d)");
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4}|\\d{2})(?!\\d)|(\\d{4})-(\\d{2})-(\\d{2})");
    private HttpServer http;

    public int start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext(PATH, this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        OcrServer s = new OcrServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println(s.endpoint());
    }

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = ex.getRequestHeaders().getFirst("apikey");
        Matcher image = Pattern.compile("\"image\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!ex.getRequestMethod().equals("POST") || key == null || key.isEmpty()) {
            send(ex, 401, "{\"error\":\"apikey required\"}");
        } else if (!image.find()) {
            send(ex, 400, "{\"error\":\"image required\"}");
        } else {
            byte[] bytes = Base64.getMimeDecoder().decode(image.group(1).replace("\\n", "").replace("\\/", "/"));
            send(ex, 200, read(words(bytes)));
        }
    }

    /** The recognised lines, each a list of {text, confidence} words, from tesseract's TSV output. */
    static List<List<String[]>> words(byte[] picture) throws IOException {
        File f = File.createTempFile("receipt", ".jpg");
        try {
            Files.write(f.toPath(), picture);
            ProcessBuilder pb = new ProcessBuilder("tesseract", f.getPath(), "stdout", "--psm", "6", "tsv");
            // one thread: tesseract's OpenMP threads spin for seconds on a busy machine
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            Map<String, List<String[]>> lines = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t");
                if (c.length == 12 && c[0].equals("5") && !c[11].trim().isEmpty()) {
                    lines.computeIfAbsent(c[2] + "." + c[3] + "." + c[4], k -> new ArrayList<>()).add(new String[] {c[11].trim(), c[10]});
                }
            }
            return new ArrayList<>(lines.values());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            f.delete();
        }
    }

    /** The answer for the recognised lines. */
    static String read(List<List<String[]>> lines) {
        String amount = "";
        String date = "";
        boolean euro = false;
        for (List<String[]> line : lines) {
            String text = "";
            for (String[] w : line) {
                text += " " + w[0];
            }
            euro |= text.contains("EUR") || text.contains("€");
            Matcher m = AMOUNT.matcher(text);
            String found = "";
            while (m.find()) {
                found = m.group(1) + "." + m.group(2);
            }
            if (amount.isEmpty() && !found.isEmpty() && text.toUpperCase(Locale.ROOT).matches(".*\\b(TOTALE|TOTAL|IMPORTO)\\b.*")) {
                amount = "{\"data\":" + found + ",\"confidenceLevel\":" + confidence(line, found.replace('.', ',')) + (euro ? ",\"currencyCode\":\"EUR\"" : "") + "}";
            }
            Matcher d = DATE.matcher(text);
            if (date.isEmpty() && d.find()) {
                String iso = d.group(4) != null ? d.group(4) + "-" + d.group(5) + "-" + d.group(6)
                        : (d.group(3).length() == 2 ? "20" + d.group(3) : d.group(3)) + String.format("-%02d-%02d",
                        Integer.parseInt(d.group(2)), Integer.parseInt(d.group(1)));
                date = "{\"data\":\"" + iso + "T00:00:00.000Z\",\"confidenceLevel\":" + confidence(line, d.group()) + "}";
            }
        }
        return "{\"totalAmount\":" + (amount.isEmpty() ? "{\"confidenceLevel\":0}" : amount)
                + ",\"date\":" + (date.isEmpty() ? "{\"confidenceLevel\":0}" : date)
                + ",\"merchantCountryCode\":{\"data\":{},\"confidenceLevel\":0}}";
    }

    /** Tesseract's confidence (0..1) of the word holding `token` (either decimal separator). */
    private static String confidence(List<String[]> line, String token) {
        for (String[] w : line) {
            if (w[0].contains(token) || w[0].contains(token.replace(',', '.'))) {
                return String.format(Locale.ROOT, "%.2f", Math.max(0, Double.parseDouble(w[1])) / 100);
            }
        }
        return "0.50";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
