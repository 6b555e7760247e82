/**
 * STAND-IN: a small working replacement for the app's backend server (FbbApi's WEB_API_ROOT and
 * ERP_TRIMMED_ROOT), its "more apps" server (Glob.moreAppsBaseUrl) and the transliteration
 * service (the TRANSLITERATION_URL preference), none of which can be had here. It listens on
 * 127.0.0.1 only, with the JDK's HttpServer, and answers from what it is sent and what it holds:
 * device registrations, the stored reports, the uploaded templates and converted
 * stickers (in memory), and the catalogue built from a data folder:
 * <pre>
 *   settings.json        catalogueVersion, profileData, latestAppVersion {versionCode, title,
 *                        message, primaryButtonText, linkToOpen}, defaultWatermarkIds,
 *                        instantTemplateCategoryIds, taggedImagesToShowInShortcut (tagged image ids)
 *   clipArts/, backgroundFrames/, templates/   one folder "&lt;id&gt;_&lt;Name&gt;" per category: icon.png and
 *                        its items (templates: configuration.json {filename: configuration} and
 *                        a thumbnail "&lt;filename&gt;.png" each); archives are zipped on request
 *   patterns/&lt;id&gt;_&lt;Name&gt;/&lt;itemId&gt;.png, quotes/&lt;id&gt;_&lt;Name&gt;.txt (a quote a line),
 *   watermarks/&lt;id&gt;_&lt;Name&gt;.png
 *   fonts.json           {language: [{id, file (relative to the folder), CustomFont fields}]}
 *   taggedImages.json    {categories, persons, images: [{id, file, categoryId, personId, keywords}]}
 *   erpUpdates.json      the updates, as ErpUpdate.from reads them
 *   moreApps.json        [{app_id, app_name, categories, icon}]
 * </pre>
 * Any other file of the folder (but its .json files) is served as it lies under both roots.
 * Start: {@code java brinofen.backend.BackendStandIn <data folder> [port]}, or in-process with
 * {@code new BackendStandIn(folder).start(0)} and {@link #pointAppAt(String, Context)}.
 */
package brinofen.backend;

import android.content.Context;

import brinofen.stickermakerwhatsapp.Sub.server_data.Glob;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.image_editor.utils.LocaleTransliterator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.RenderingHints;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class BackendStandIn {

    public static final String API_PATH = "/whatsAppStatusMakerAppApiV1";
    public static final String ERP_PATH = "/stickerMaker";
    public static final String MORE_APPS_PATH = "/moreApps/";
    public static final String TRANSLITERATION_PATH = "/transliterate";

    private static final String CONVERTED_STICKERS = "/convertedStickers/";
    private static final int STICKER_SIZE = 512;
    private static final int STICKER_MAX_BYTES = 100 * 1024;

    private final Catalogue catalogue;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<JSONObject>> received = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();
    private long nextRowId = 1;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Thrown by a handler to answer {"error": true, "errorMessage": message}.
     */
    private static class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    public BackendStandIn(File dataFolder) throws IOException, JSONException {
        this.catalogue = new Catalogue(dataFolder);
    }

    // =============================================================================================
    // Starting and stopping
    // =============================================================================================

    public BackendStandIn start() throws IOException {
        return start(0);
    }

    /**
     * Listens on 127.0.0.1 at the given port, or at a free one for 0.
     */
    public synchronized BackendStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Points the app at a running stand-in by the settings the app has: FbbApi's roots, the "more
     * apps" base address and the transliteration URL preference.
     */
    public static void pointAppAt(String baseUrl, Context context) {
        FbbApi.WEB_ROOT = baseUrl;
        FbbApi.WEB_API_ROOT = baseUrl + API_PATH;
        FbbApi.ERP_TRIMMED_ROOT = baseUrl + ERP_PATH;
        Glob.moreAppsBaseUrl = baseUrl + MORE_APPS_PATH;
        LocaleTransliterator.setTransliterationRequestUrl(context, baseUrl + TRANSLITERATION_PATH);
    }

    /**
     * Arguments: the data folder and, optionally, the port (default: a free one).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BackendStandIn <data folder> [port]");
            System.exit(2);
        }
        BackendStandIn standIn = new BackendStandIn(new File(args[0]));
        standIn.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Backend stand-in listening on " + standIn.baseUrl());
        Thread.currentThread().join();
    }

    // =============================================================================================
    // What tests can read
    // =============================================================================================

    /**
     * The requests received at an endpoint (its last path part, e.g. "registerDevice",
     * "convertStickerToWebp", "moreApps", "transliterate"), oldest first: a JSON request's config,
     * a multipart request's fields (file parts as {filename, contentType, size}), a GET's query.
     */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> list = received.get(endpoint);
        return list == null ? Collections.<JSONObject>emptyList() : new ArrayList<>(list);
    }

    /**
     * A registered device: rowId, secret, uniqueId and what it sent; null if unknown.
     */
    public synchronized JSONObject device(String uniqueId) {
        return devices.get(uniqueId);
    }

    // =============================================================================================
    // Routing
    // =============================================================================================

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean isGet = "GET".equals(exchange.getRequestMethod());
            if (!isGet && path.startsWith(API_PATH + "/")) {
                api(exchange, path.substring(API_PATH.length() + 1));
            } else if (!isGet && path.equals(ERP_PATH + "/convertStickerToWebp")) {
                api(exchange, "convertStickerToWebp");
            } else if (!isGet && path.equals(TRANSLITERATION_PATH)) {
                transliterate(exchange);
            } else if (isGet && (path.equals(MORE_APPS_PATH) || path.equals("/moreApps"))) {
                moreApps(exchange);
            } else if (isGet && path.startsWith(API_PATH + "/")) {
                download(exchange, path.substring(API_PATH.length()));
            } else if (isGet && path.startsWith(ERP_PATH + "/")) {
                download(exchange, path.substring(ERP_PATH.length()));
            } else if (isGet && path.startsWith(MORE_APPS_PATH)) {
                download(exchange, path);
            } else {
                send(exchange, 404, "application/json", error("Not found: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, "application/json", error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":true,\"errorMessage\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> formFields(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"), URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private synchronized void record(String endpoint, JSONObject request) {
        List<JSONObject> list = received.get(endpoint);
        if (list == null) {
            list = new ArrayList<>();
            received.put(endpoint, list);
        }
        list.add(request);
    }

    /**
     * A JSON request (form field "source" = {"config": {...}}) or a multipart one, answered as
     * {"success": true, "result": ...} or {"error": true, "errorMessage": ...}.
     */
    private void api(HttpExchange exchange, String endpoint) throws Exception {
        byte[] body = readBody(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject request = new JSONObject();
        Map<String, Multipart.Part> files = new LinkedHashMap<>();
        if (Multipart.isMultipart(contentType)) {
            for (Multipart.Part part : Multipart.parse(body, contentType).values()) {
                if (part.filename != null) {
                    files.put(part.name, part);
                    request.put(part.name, new JSONObject().put("filename", part.filename)
                            .put("contentType", part.contentType).put("size", part.data.length));
                } else {
                    request.put(part.name, part.text());
                }
            }
        } else {
            String source = formFields(new String(body, StandardCharsets.UTF_8)).get("source");
            JSONObject postData = source == null ? new JSONObject() : new JSONObject(source);
            request = postData.has("config") ? postData.getJSONObject("config") : new JSONObject();
        }
        record(endpoint, request);
        byte[] response;
        int status = 200;
        try {
            Object result;
            synchronized (this) {
                result = dispatch(endpoint, request, files);
            }
            if (result == null) {
                status = 404;
                response = error("Unknown endpoint: " + endpoint);
            } else {
                response = new JSONObject().put("success", true).put("result", result).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            response = error(e.getMessage());
        }
        send(exchange, status, "application/json; charset=utf-8", response);
    }

    private Object dispatch(String endpoint, JSONObject request, Map<String, Multipart.Part> files) throws Exception {
        switch (endpoint) {
            case "registerDevice": return registerDevice(request);
            case "updateCurrentAppVersionInErp": return updateCurrentAppVersion(request);
            case "reportAppCrash":
            case "trackErpUpdateActionStatus": return new JSONObject().put("received", received(endpoint).size());
            case "submitFeedback": return submitFeedback(request);
            case "getAllClipArtsData": return catalogueList(request, "clipArtCategories", catalogue.categoryList("clipArts"));
            case "getAllBackgroundFramesData": return catalogueList(request, "backgroundFrameCategories", catalogue.categoryList("backgroundFrames"));
            case "getAllTemplatesData": return catalogueList(request, "templateCategories", catalogue.categoryList("templates"));
            case "getAllPatternsData": return catalogueList(request, "data", catalogue.patterns());
            case "getAllQuotesData": return catalogueList(request, "data", catalogue.quotes());
            case "getWatermarks": return catalogueList(request, "watermarks", catalogue.watermarks());
            case "getAllCustomFontsData": return customFonts(request);
            case "getAllTaggedImageTags": return taggedImageTags(request);
            case "getTaggedImages": return taggedImages(request);
            case "uploadTemplate": return uploadTemplate(request, files);
            case "getTrendingWorks": return getTrendingWorks(request);
            case "getLatestErpUpdate": return latestErpUpdate(request, null);
            case "getLatestErpUpdateForDailyNotification": return latestErpUpdate(request, request.optString("timingMethod", "DEFAULT"));
            case "convertStickerToWebp": return convertStickerToWebp(request, files);
            default: return null;
        }
    }

    // =============================================================================================
    // Devices
    // =============================================================================================

    private JSONObject registerDevice(JSONObject request) throws Exception {
        for (String field : new String[]{"androidId", "brandName", "modelNo", "currentAppVersion"}) {
            if (request.optString(field).isEmpty()) {
                throw new ApiError("Missing " + field);
            }
        }
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        StringBuilder secretHex = new StringBuilder();
        for (byte b : secret) {
            secretHex.append(String.format("%02x", b));
        }
        JSONObject device = new JSONObject(request.toString());
        device.put("rowId", nextRowId++);
        device.put("secret", secretHex.toString());
        device.put("uniqueId", UUID.randomUUID().toString());
        devices.put(device.getString("uniqueId"), device);
        return new JSONObject().put("rowId", device.getLong("rowId")).put("secret", device.getString("secret"))
                .put("uniqueId", device.getString("uniqueId"));
    }

    /**
     * The device named by deviceUniqueId, whose deviceSecret (when checked) and
     * deviceRegistrationCode (when sent) must be its own.
     */
    private JSONObject registeredDevice(JSONObject request, boolean checkSecret) throws ApiError {
        JSONObject device = devices.get(request.optString("deviceUniqueId"));
        if (device == null) {
            throw new ApiError("Unknown device");
        }
        if (checkSecret && !device.optString("secret").equals(request.optString("deviceSecret"))) {
            throw new ApiError("Device secret does not match");
        }
        if (request.has("deviceRegistrationCode") && !String.valueOf(device.optLong("rowId")).equals(request.optString("deviceRegistrationCode"))) {
            throw new ApiError("Device registration code does not match");
        }
        return device;
    }

    /**
     * A request may come from an unregistered app (no deviceUniqueId); a sent id must be known.
     */
    private void checkDeviceIfSent(JSONObject request) throws ApiError {
        if (!request.optString("deviceUniqueId").isEmpty()) {
            registeredDevice(request, false);
        }
    }

    private JSONObject updateCurrentAppVersion(JSONObject request) throws Exception {
        JSONObject device = registeredDevice(request, false);
        if (request.optString("currentAppVersion").isEmpty()) {
            throw new ApiError("Missing currentAppVersion");
        }
        device.put("currentAppVersion", request.getString("currentAppVersion"));
        return new JSONObject().put("currentAppVersion", device.getString("currentAppVersion"));
    }

    private JSONObject submitFeedback(JSONObject request) throws Exception {
        checkDeviceIfSent(request);
        if (request.optString("feedback").trim().isEmpty()) {
            throw new ApiError("The feedback is empty");
        }
        return new JSONObject().put("received", received("submitFeedback").size());
    }

    // =============================================================================================
    // Catalogue
    // =============================================================================================

    /**
     * The full list when the app's currentVersion is older than the catalogue's, else an empty
     * one (the app then keeps what it has), with the catalogue's version.
     */
    private JSONObject catalogueList(JSONObject request, String key, JSONArray list) throws Exception {
        checkDeviceIfSent(request);
        long version = catalogue.version();
        boolean upToDate = request.optLong("currentVersion", 0) >= version;
        return new JSONObject().put(key, upToDate ? new JSONArray() : list).put("version", version);
    }

    private JSONObject customFonts(JSONObject request) throws Exception {
        checkDeviceIfSent(request);
        return new JSONObject().put("customFonts", catalogue.customFonts());
    }

    private JSONObject taggedImageTags(JSONObject request) throws Exception {
        checkDeviceIfSent(request);
        long version = catalogue.version();
        JSONObject tags = catalogue.taggedImageTags();
        if (request.optLong("currentVersion", 0) >= version) {
            tags = new JSONObject().put("categories", new JSONArray()).put("persons", new JSONArray()).put("keywords", "");
        }
        return tags.put("version", version);
    }

    private JSONObject taggedImages(JSONObject request) throws Exception {
        checkDeviceIfSent(request);
        JSONObject result = catalogue.taggedImages(Catalogue.csv(request.optString("persons")), Catalogue.csv(request.optString("categories")),
                Catalogue.csv(request.optString("keywords")), request.optInt("pageSize", 50), request.optInt("pageNumber", 1));
        if (request.optInt("getRelatedCategories", 0) != 1) {
            result.remove("relatedCategories");
        }
        return result;
    }

    private JSONObject uploadTemplate(JSONObject request, Map<String, Multipart.Part> files) throws Exception {
        registeredDevice(request, true);
        Catalogue.Category category = catalogue.category("templates", request.optLong("templateCategoryId", -1));
        if (category == null) {
            throw new ApiError("Unknown template category");
        }
        JSONObject configuration;
        try {
            configuration = new JSONObject(request.optString("templateConfiguration"));
        } catch (JSONException e) {
            throw new ApiError("templateConfiguration is not a JSON object");
        }
        Multipart.Part file = files.get("file");
        if (file == null || ImageIO.read(new ByteArrayInputStream(file.data)) == null) {
            throw new ApiError("The thumbnail is not an image");
        }
        String filename = catalogue.addUploadedTemplate(category, request.optString("templateDisplayName"), configuration, file.data);
        return new JSONObject().put("templateCategoryId", category.id).put("filename", filename).put("version", catalogue.version());
    }

    /**
     * The newest update for the app's version: of the untimed ones, only one newer than the app's
     * currentVersion; for a daily slot (timingMethod), that slot's newest.
     */
    private JSONObject latestErpUpdate(JSONObject request, String timingMethod) throws Exception {
        JSONArray updates = catalogue.erpUpdates();
        int appVersionCode = request.optInt("_appVersionCode", 0);
        long currentVersion = request.optLong("currentVersion", 0);
        JSONObject latest = null;
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            boolean applies = update.getInt("minimumAppVersionCode") <= appVersionCode && appVersionCode <= update.getInt("maximumAppVersionCode")
                    && update.getLong("maxDateInUtcMilliseconds") > System.currentTimeMillis()
                    && (timingMethod != null ? timingMethod : "DEFAULT").equals(update.optString("timingMethod", "DEFAULT"))
                    && (timingMethod != null || update.getLong("id") > currentVersion);
            if (applies && (latest == null || update.getLong("id") > latest.getLong("id"))) {
                latest = update;
            }
        }
        return latest == null ? new JSONObject() : latest;
    }

    // =============================================================================================
    // Trending works
    // =============================================================================================

    private JSONObject getTrendingWorks(JSONObject request) throws Exception {
        if (request.has("deviceUniqueId")) {
            registeredDevice(request, true);
        }
        JSONObject result = new JSONObject();
        result.put("pager", new JSONObject().put("totalNumberOfRows", 0).put("totalNumberOfPages", 0).put("pageIndex", 1));
        result.put("trendingWorks", new JSONArray());
        if (request.optBoolean("getLatestProfileData", false)) {
            JSONObject profileData = new JSONObject(catalogue.settings.optJSONObject("profileData") == null ? "{}" : catalogue.settings.getJSONObject("profileData").toString());
            profileData.put("transliterationRequestUrl", baseUrl() + TRANSLITERATION_PATH);
            result.put("profileData", profileData);
            result.put("taggedImagesToShowInShortcut", catalogue.taggedImagesById(catalogue.settings.optJSONArray("taggedImagesToShowInShortcut")).toString());
            JSONObject latestAppVersion = catalogue.settings.optJSONObject("latestAppVersion");
            if (latestAppVersion != null && latestAppVersion.getInt("versionCode") > request.optInt("_appVersionCode", 0)) {
                JSONObject details = new JSONObject(latestAppVersion.toString());
                details.put("hasVersionChanged", true);
                result.put("latestAppVersionDetails", details);
            } else {
                result.put("latestAppVersionDetails", JSONObject.NULL);
            }
        }
        return result;
    }

    // =============================================================================================
    // Sticker conversion
    // =============================================================================================

    /**
     * Fits the uploaded picture into a 512 x 512 transparent sticker and writes it as WebP, at the
     * highest quality that keeps it within 100 KB.
     */
    private JSONObject convertStickerToWebp(JSONObject request, Map<String, Multipart.Part> files) throws Exception {
        boolean unregistered = "unregistered".equals(request.optString("deviceUniqueId"));
        if (!unregistered) {
            registeredDevice(request, true);
        }
        Multipart.Part file = files.get("file");
        BufferedImage source = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.data));
        if (source == null) {
            throw new ApiError("The uploaded file is not an image");
        }
        BufferedImage sticker = new BufferedImage(STICKER_SIZE, STICKER_SIZE, BufferedImage.TYPE_INT_ARGB);
        double scale = Math.min(STICKER_SIZE * 1.0 / source.getWidth(), STICKER_SIZE * 1.0 / source.getHeight());
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        Graphics2D graphics = sticker.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, (STICKER_SIZE - width) / 2, (STICKER_SIZE - height) / 2, width, height, null);
        graphics.dispose();

        byte[] webp = null;
        for (float quality = 0.95f; webp == null || (webp.length > STICKER_MAX_BYTES && quality > 0.1f); quality -= 0.1f) {
            webp = webp(sticker, quality);
        }
        String accessUrl = CONVERTED_STICKERS + request.optString("stickerPackId", "0") + "_" + request.optString("stickerItemId", "0")
                + "_" + UUID.randomUUID().toString().substring(0, 8) + ".webp";
        storedFiles.put(accessUrl, webp);
        return new JSONObject().put("accessUrl", accessUrl).put("sizeInBytes", webp.length);
    }

    private static byte[] webp(BufferedImage image, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType("image/webp");
        if (!writers.hasNext()) {
            ImageIO.scanForPlugins();
            writers = ImageIO.getImageWritersByMIMEType("image/webp");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(param.getCompressionTypes()[0]); // lossy, as a sticker takes
        param.setCompressionQuality(quality);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    // =============================================================================================
    // Downloads, "more apps" and transliteration
    // =============================================================================================

    /**
     * A GET below either root: a category archive, a stored sticker, a font or a
     * generated thumbnail, else a file of the data folder.
     */
    private void download(HttpExchange exchange, String path) throws Exception {
        byte[] body = storedFiles.get(path);
        if (body == null && path.startsWith(Catalogue.ARCHIVES)) {
            String[] parts = path.substring(Catalogue.ARCHIVES.length()).split("/");
            Catalogue.Category category = parts.length == 2 && parts[1].matches("\\d+\\.zip")
                    ? catalogue.category(parts[0], Long.parseLong(parts[1].replace(".zip", ""))) : null;
            if (category != null) {
                synchronized (this) {
                    body = catalogue.archive(parts[0], category);
                }
            }
        } else if (body == null && path.startsWith(Catalogue.TAGGED_IMAGE_THUMBNAILS)) {
            body = catalogue.taggedImageThumbnail(path.substring(Catalogue.TAGGED_IMAGE_THUMBNAILS.length()));
        } else if (body == null && path.startsWith(Catalogue.FONT_THUMBNAILS)) {
            body = catalogue.fontThumbnail(path.substring(Catalogue.FONT_THUMBNAILS.length()));
        } else if (body == null && path.startsWith(Catalogue.FONT_FILES)) {
            File font = catalogue.fontFile(path.substring(Catalogue.FONT_FILES.length()));
            body = font == null || !font.isFile() ? null : Files.readAllBytes(font.toPath());
        } else if (body == null && path.startsWith(Catalogue.PATTERN_IMAGES)) {
            File image = catalogue.patternImage(path.substring(Catalogue.PATTERN_IMAGES.length()));
            body = image == null ? null : Files.readAllBytes(image.toPath());
        } else if (body == null) {
            File file = catalogue.dataFile(path.substring(1));
            body = file == null ? null : Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            send(exchange, 404, "application/json", error("Not found: " + path));
        } else {
            send(exchange, 200, "application/octet-stream", body);
        }
    }

    /**
     * The apps listed in a category, leaving out the asking app itself.
     */
    private void moreApps(HttpExchange exchange) throws Exception {
        Map<String, String> query = formFields(exchange.getRequestURI().getRawQuery());
        record("moreApps", new JSONObject(query));
        JSONArray apps = catalogue.moreApps();
        JSONArray list = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            JSONArray categories = app.getJSONArray("categories");
            boolean inCategory = false;
            for (int j = 0; j < categories.length(); j++) {
                inCategory |= categories.getString(j).equals(query.get("category"));
            }
            if (inCategory && !app.getString("app_id").equals(query.get("app_id"))) {
                list.put(new JSONObject().put("app_name", app.getString("app_name"))
                        .put("url", "https://play.google.com/store/apps/details?id=" + app.getString("app_id"))
                        .put("app_img", baseUrl() + MORE_APPS_PATH + app.getString("icon")));
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The input tools request (form fields itc, num and text) answered as
     * ["SUCCESS", [[text, [candidates...], [], {}]]].
     */
    private void transliterate(HttpExchange exchange) throws Exception {
        Map<String, String> form = formFields(new String(readBody(exchange), StandardCharsets.UTF_8));
        record("transliterate", new JSONObject(form));
        String inputTool = form.get("itc");
        String text = form.get("text");
        if (inputTool == null || text == null || !Transliteration.isSupported(inputTool)) {
            send(exchange, 200, "application/json; charset=utf-8", error("Unsupported input tool or missing text: " + inputTool));
            return;
        }
        int maxCandidates = 3;
        try {
            maxCandidates = Integer.parseInt(form.get("num"));
        } catch (NumberFormatException ignored) {
        }
        // Each word is turned on its own and the candidates are combined position by position.
        List<List<String>> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            words.add(Transliteration.candidates(inputTool, word, maxCandidates));
        }
        JSONArray candidates = new JSONArray();
        for (int n = 0; n < maxCandidates; n++) {
            StringBuilder candidate = new StringBuilder();
            boolean isNew = false;
            for (List<String> options : words) {
                candidate.append(candidate.length() > 0 ? " " : "").append(options.get(Math.min(n, options.size() - 1)));
                isNew |= n < options.size();
            }
            if (isNew) {
                candidates.put(candidate.toString());
            }
        }
        JSONArray entry = new JSONArray().put(text).put(candidates).put(new JSONArray()).put(new JSONObject());
        JSONArray response = new JSONArray().put("SUCCESS").put(new JSONArray().put(entry));
        send(exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }
}
