/**
 * Part of the backend stand-in (see BackendStandIn): the catalogue built from the data folder,
 * with the templates uploaded while it runs. Every list, size, archive and thumbnail is computed
 * from the files each time it is asked for.
 */
package brinofen.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Catalogue {

    static final String ARCHIVES = "/archives/";
    static final String TAGGED_IMAGE_THUMBNAILS = "/taggedImages/thumbnails/";
    static final String FONT_FILES = "/fonts/files/";
    static final String FONT_THUMBNAILS = "/fonts/thumbnails/";
    static final String PATTERN_IMAGES = "/uploads/patterns/patterns/";
    private static final long ZIP_ENTRY_TIME = 1577836800000L;

    final File dir;
    final JSONObject settings;
    // Templates uploaded while running: category id -> {filename: configuration}, and their
    // thumbnails by "categoryId/filename".
    private final Map<Long, JSONObject> uploadedTemplates = new LinkedHashMap<>();
    private final Map<String, byte[]> uploadedThumbnails = new LinkedHashMap<>();
    private int numberOfUploads;

    Catalogue(File dir) throws IOException, JSONException {
        this.dir = dir.getCanonicalFile();
        this.settings = new JSONObject(read(new File(this.dir, "settings.json")));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The version of the catalogue lists: the data's version plus one per uploaded template. A
     * request that already has it gets empty lists.
     */
    long version() {
        return settings.optLong("catalogueVersion", 2) + numberOfUploads;
    }

    static String url(String... segments) {
        StringBuilder url = new StringBuilder();
        try {
            for (String segment : segments) {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    private String fileUrl(File file) {
        String relative = dir.toPath().relativize(file.toPath()).toString();
        return url(relative.split("/"));
    }

    /**
     * A data file by its path below the folder; null when it is missing, outside the folder or a
     * JSON file of the stand-in itself.
     */
    File dataFile(String path) throws IOException {
        File file = new File(dir, path).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile() || file.getName().endsWith(".json")) {
            return null;
        }
        return file;
    }

    // ---------------------------------------------------------------------------------------------
    // Categories: entries named "<id>_<Display_Name>" in a folder of the data folder
    // ---------------------------------------------------------------------------------------------

    static class Category {
        long id;
        String name;
        File file;
        int orderByIndex;
    }

    List<Category> categories(String kind) {
        List<Category> categories = new ArrayList<>();
        File[] files = new File(dir, kind).listFiles();
        if (files == null) {
            return categories;
        }
        for (File file : files) {
            String base = file.getName();
            if (file.isFile() && base.contains(".")) {
                base = base.substring(0, base.lastIndexOf('.'));
            }
            int separator = base.indexOf('_');
            if (separator <= 0 || !base.substring(0, separator).matches("\\d+")) {
                continue;
            }
            Category category = new Category();
            category.id = Long.parseLong(base.substring(0, separator));
            category.name = base.substring(separator + 1).replace('_', ' ');
            category.file = file;
            categories.add(category);
        }
        categories.sort((a, b) -> Long.compare(a.id, b.id));
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).orderByIndex = i + 1;
        }
        return categories;
    }

    Category category(String kind, long id) {
        for (Category category : categories(kind)) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    private static List<File> itemFiles(Category category) {
        List<File> items = new ArrayList<>();
        File[] files = category.file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && !file.getName().equals("icon.png") && !file.getName().equals("configuration.json")) {
                    items.add(file);
                }
            }
        }
        return items;
    }

    /**
     * The list entry of a clip art, background frame or template category.
     */
    JSONObject categoryJson(String kind, Category category) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("id", category.id);
        json.put("displayName", category.name);
        json.put("numberOfItems", "templates".equals(kind) ? templateConfigurations(category).length() : itemFiles(category).size());
        json.put("orderByIndex", category.orderByIndex);
        json.put("thumbnailImageUrl", fileUrl(new File(category.file, "icon.png")));
        json.put("archiveToDownloadUrl", ARCHIVES + kind + "/" + category.id + ".zip");
        json.put("sizeInBytes", archive(kind, category).length);
        return json;
    }

    JSONArray categoryList(String kind) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (Category category : categories(kind)) {
            list.put("templates".equals(kind) ? templateCategoryJson(category) : categoryJson(kind, category));
        }
        return list;
    }

    /**
     * The category's icon and items; a template category's archive has the configuration.json of
     * its data and uploaded templates and a thumbnail per template.
     */
    byte[] archive(String kind, Category category) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File icon = new File(category.file, "icon.png");
            if (icon.isFile()) {
                addEntry(zip, "icon.png", Files.readAllBytes(icon.toPath()));
            }
            if ("templates".equals(kind)) {
                JSONObject configurations = templateConfigurations(category);
                addEntry(zip, "configuration.json", configurations.toString().getBytes(StandardCharsets.UTF_8));
                for (File file : itemFiles(category)) {
                    addEntry(zip, file.getName(), Files.readAllBytes(file.toPath()));
                }
                for (Map.Entry<String, byte[]> thumbnail : uploadedThumbnails.entrySet()) {
                    if (thumbnail.getKey().startsWith(category.id + "/")) {
                        addEntry(zip, thumbnail.getKey().substring(thumbnail.getKey().indexOf('/') + 1) + ".jpg", thumbnail.getValue());
                    }
                }
            } else {
                for (File file : itemFiles(category)) {
                    addEntry(zip, file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_ENTRY_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    // ---------------------------------------------------------------------------------------------
    // Templates
    // ---------------------------------------------------------------------------------------------

    JSONObject templateConfigurations(Category category) throws IOException, JSONException {
        File file = new File(category.file, "configuration.json");
        JSONObject configurations = file.isFile() ? new JSONObject(read(file)) : new JSONObject();
        JSONObject uploaded = uploadedTemplates.get(category.id);
        if (uploaded != null) {
            for (Iterator<String> names = uploaded.keys(); names.hasNext(); ) {
                String name = names.next();
                configurations.put(name, uploaded.get(name));
            }
        }
        return configurations;
    }

    /**
     * A template category carries the clip art and background frame categories its templates use
     * (the first ones of the catalogue when they use none).
     */
    private JSONObject templateCategoryJson(Category category) throws IOException, JSONException {
        JSONObject json = categoryJson("templates", category);
        json.put("isInstantTemplate", contains(settings.optJSONArray("instantTemplateCategoryIds"), category.id));
        String configurations = templateConfigurations(category).toString();
        json.put("clipArtCategories", usedCategories("clipArts", "clipArtCategoryId", configurations));
        json.put("backgroundFrameCategories", usedCategories("backgroundFrames", "backgroundFrameCategoryId", configurations));
        return json;
    }

    private JSONArray usedCategories(String kind, String key, String configurations) throws IOException, JSONException {
        JSONArray used = new JSONArray();
        List<Category> categories = categories(kind);
        for (Category category : categories) {
            if (configurations.matches("(?s).*\"" + key + "\":\\s*\"?" + category.id + "\\b.*")) {
                used.put(categoryJson(kind, category));
            }
        }
        if (used.length() == 0 && !categories.isEmpty()) {
            used.put(categoryJson(kind, categories.get(0)));
        }
        return used;
    }

    /**
     * Stores an uploaded template under a file name made from its display name and returns that
     * name.
     */
    String addUploadedTemplate(Category category, String displayName, JSONObject configuration, byte[] thumbnail) throws IOException, JSONException {
        String base = displayName.trim().replaceAll("[^A-Za-z0-9]+", "_");
        if (base.isEmpty()) {
            base = "template";
        }
        JSONObject existing = templateConfigurations(category);
        String filename = base;
        for (int n = 2; existing.has(filename); n++) {
            filename = base + "_" + n;
        }
        JSONObject uploaded = uploadedTemplates.get(category.id);
        if (uploaded == null) {
            uploaded = new JSONObject();
            uploadedTemplates.put(category.id, uploaded);
        }
        uploaded.put(filename, configuration);
        uploadedThumbnails.put(category.id + "/" + filename, thumbnail);
        numberOfUploads++;
        return filename;
    }

    // ---------------------------------------------------------------------------------------------
    // Patterns, quotes, watermarks
    // ---------------------------------------------------------------------------------------------

    JSONArray patterns() throws JSONException {
        JSONArray list = new JSONArray();
        for (Category category : categories("patterns")) {
            JSONArray items = new JSONArray();
            for (File file : itemFiles(category)) {
                String name = file.getName();
                JSONObject item = new JSONObject();
                item.put("id", Long.parseLong(name.substring(0, name.lastIndexOf('.'))));
                item.put("extension", name.substring(name.lastIndexOf('.') + 1));
                items.put(item);
            }
            list.put(new JSONObject().put("id", category.id).put("name", category.name).put("patternItems", items));
        }
        return list;
    }

    /**
     * The image of a pattern item, asked for as "<itemId>_originalImage.<extension>".
     */
    File patternImage(String requestedName) {
        for (Category category : categories("patterns")) {
            for (File file : itemFiles(category)) {
                String name = file.getName();
                String itemId = name.substring(0, name.lastIndexOf('.'));
                if (requestedName.equals(itemId + "_originalImage" + name.substring(name.lastIndexOf('.')))) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * One quote per non-empty line; a quote's id is its category id times 1000 plus its line.
     */
    JSONArray quotes() throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (Category category : categories("quotes")) {
            JSONArray items = new JSONArray();
            String[] lines = read(category.file).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String text = lines[i].trim();
                if (!text.isEmpty()) {
                    items.put(new JSONObject().put("id", category.id * 1000 + i + 1)
                            .put("textContentInUnicode", text).put("textContentInAscii", text));
                }
            }
            list.put(new JSONObject().put("id", category.id).put("name", category.name).put("quoteItems", items));
        }
        return list;
    }

    JSONArray watermarks() throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (Category category : categories("watermarks")) {
            BufferedImage image = ImageIO.read(category.file);
            JSONObject logoImage = new JSONObject().put("url", fileUrl(category.file)).put("size", category.file.length())
                    .put("width", image.getWidth()).put("height", image.getHeight());
            list.put(new JSONObject().put("id", category.id).put("name", category.name)
                    .put("isShownInDefaultWatermarkList", contains(settings.optJSONArray("defaultWatermarkIds"), category.id))
                    .put("logoImage", logoImage));
        }
        return list;
    }

    private static boolean contains(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Custom fonts: fonts.json {language: [{id, file, ...CustomFont fields}]}, file relative to
    // the data folder
    // ---------------------------------------------------------------------------------------------

    private JSONObject fontsData() throws IOException, JSONException {
        return new JSONObject(read(new File(dir, "fonts.json")));
    }

    JSONObject customFonts() throws IOException, JSONException {
        JSONObject data = fontsData();
        JSONObject result = new JSONObject();
        for (Iterator<String> languages = data.keys(); languages.hasNext(); ) {
            String language = languages.next();
            JSONArray fonts = data.getJSONArray(language);
            JSONArray list = new JSONArray();
            for (int i = 0; i < fonts.length(); i++) {
                JSONObject font = new JSONObject(fonts.getJSONObject(i).toString());
                File file = new File(dir, (String) font.remove("file"));
                String id = font.getString("id");
                font.put("sizeInBytes", file.length());
                font.put("fileToDownloadUrl", FONT_FILES + language + "/" + id + ".ttf");
                font.put("thumbnailImageUrl", FONT_THUMBNAILS + language + "/" + id + ".png");
                list.put(font);
            }
            result.put(language, list);
        }
        return result;
    }

    private JSONObject font(String language, String id) throws IOException, JSONException {
        JSONArray fonts = fontsData().optJSONArray(language);
        for (int i = 0; fonts != null && i < fonts.length(); i++) {
            if (fonts.getJSONObject(i).getString("id").equals(id)) {
                return fonts.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * "<language>/<id>.ttf"
     */
    File fontFile(String path) throws IOException, JSONException {
        String[] parts = path.split("/");
        JSONObject font = parts.length == 2 ? font(parts[0], parts[1].replaceFirst("\\.ttf$", "")) : null;
        return font == null ? null : new File(dir, font.getString("file"));
    }

    /**
     * "<language>/<id>.png": the font's family name drawn in the font.
     */
    byte[] fontThumbnail(String path) throws Exception {
        String[] parts = path.split("/");
        JSONObject font = parts.length == 2 ? font(parts[0], parts[1].replaceFirst("\\.png$", "")) : null;
        if (font == null) {
            return null;
        }
        Font awtFont = Font.createFont(Font.TRUETYPE_FONT, new File(dir, font.getString("file"))).deriveFont(28f);
        BufferedImage image = new BufferedImage(320, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(awtFont);
        graphics.drawString(font.optString("fontFamily", font.getString("id")), 8, 36);
        graphics.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Tagged images: taggedImages.json {categories, persons, images: [{id, file, categoryId,
    // personId, keywords}]}
    // ---------------------------------------------------------------------------------------------

    private JSONObject taggedImagesData() throws IOException, JSONException {
        return new JSONObject(read(new File(dir, "taggedImages.json")));
    }

    private static JSONObject byId(JSONArray list, long id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("id") == id) {
                return list.getJSONObject(i);
            }
        }
        throw new JSONException("No entry with id " + id);
    }

    JSONObject taggedImageTags() throws IOException, JSONException {
        JSONObject data = taggedImagesData();
        Set<String> keywords = new LinkedHashSet<>();
        JSONArray images = data.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            keywords.addAll(csv(images.getJSONObject(i).getString("keywords")));
        }
        return new JSONObject().put("categories", data.getJSONArray("categories")).put("persons", data.getJSONArray("persons"))
                .put("keywords", String.join(",", keywords));
    }

    static List<String> csv(String value) {
        List<String> list = new ArrayList<>();
        for (String item : (value == null ? "" : value).split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    private JSONObject taggedImageJson(JSONObject data, JSONObject image) throws Exception {
        File file = new File(dir, image.getString("file"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        BufferedImage picture = ImageIO.read(file);
        StringBuilder uniqueId = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            uniqueId.append(String.format("%02x", b));
        }
        JSONObject original = new JSONObject().put("url", fileUrl(file))
                .put("orientation", picture.getWidth() > picture.getHeight() ? "LANDSCAPE" : "PORTRAIT")
                .put("width", picture.getWidth()).put("height", picture.getHeight()).put("size", bytes.length);
        return new JSONObject().put("id", image.getLong("id")).put("uniqueId", uniqueId.substring(0, 16))
                .put("category", byId(data.getJSONArray("categories"), image.getLong("categoryId")))
                .put("person", byId(data.getJSONArray("persons"), image.getLong("personId")))
                .put("keywords", image.getString("keywords"))
                .put("originalImage", original)
                .put("thumbnailImage", new JSONObject().put("url", TAGGED_IMAGE_THUMBNAILS + image.getLong("id") + ".png"));
    }

    /**
     * The page of tagged images matching every filter given (any of its ids or keywords), with
     * the categories of the images that match the person and keyword filters.
     */
    JSONObject taggedImages(List<String> persons, List<String> categories, List<String> keywords, int pageSize, int pageNumber) throws Exception {
        JSONObject data = taggedImagesData();
        JSONArray images = data.getJSONArray("images");
        List<JSONObject> matching = new ArrayList<>();
        Set<Long> relatedCategories = new LinkedHashSet<>();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            boolean personMatches = persons.isEmpty() || persons.contains(String.valueOf(image.getLong("personId")));
            List<String> imageKeywords = csv(image.getString("keywords"));
            boolean keywordMatches = keywords.isEmpty();
            for (String keyword : keywords) {
                keywordMatches |= imageKeywords.contains(keyword);
            }
            if (personMatches && keywordMatches) {
                relatedCategories.add(image.getLong("categoryId"));
                if (categories.isEmpty() || categories.contains(String.valueOf(image.getLong("categoryId")))) {
                    matching.add(image);
                }
            }
        }
        pageSize = Math.max(1, pageSize);
        pageNumber = Math.max(1, pageNumber);
        JSONArray page = new JSONArray();
        for (int i = (pageNumber - 1) * pageSize; i < Math.min(matching.size(), pageNumber * pageSize); i++) {
            page.put(taggedImageJson(data, matching.get(i)));
        }
        JSONObject pager = new JSONObject().put("numberOfRows", matching.size()).put("pageSize", pageSize)
                .put("pageNumber", pageNumber).put("numberOfPages", (matching.size() + pageSize - 1) / pageSize);
        return new JSONObject().put("pager", pager).put("taggedImages", page).put("relatedCategories", new JSONArray(relatedCategories));
    }

    /**
     * The tagged images of the given ids, as a JSON array.
     */
    JSONArray taggedImagesById(JSONArray ids) throws Exception {
        JSONObject data = taggedImagesData();
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.put(taggedImageJson(data, byId(data.getJSONArray("images"), ids.getLong(i))));
        }
        return list;
    }

    /**
     * "<id>.png": the image scaled to fit 200 x 200.
     */
    byte[] taggedImageThumbnail(String name) throws Exception {
        if (!name.matches("\\d+\\.png")) {
            return null;
        }
        JSONObject image = byId(taggedImagesData().getJSONArray("images"), Long.parseLong(name.substring(0, name.indexOf('.'))));
        BufferedImage picture = ImageIO.read(new File(dir, image.getString("file")));
        double scale = Math.min(1.0, 200.0 / Math.max(picture.getWidth(), picture.getHeight()));
        int width = Math.max(1, (int) Math.round(picture.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(picture.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(picture, 0, 0, width, height, null);
        graphics.dispose();
        return png(thumbnail);
    }

    // ---------------------------------------------------------------------------------------------
    // Updates and "more apps"
    // ---------------------------------------------------------------------------------------------

    JSONArray erpUpdates() throws IOException, JSONException {
        return new JSONArray(read(new File(dir, "erpUpdates.json")));
    }

    JSONArray moreApps() throws IOException, JSONException {
        return new JSONArray(read(new File(dir, "moreApps.json")));
    }
}
