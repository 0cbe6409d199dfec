/*
 * Part of the medical server stand-in (see MedicalServer): health articles and their images.
 * Articles come from data.json ("articles", each under its itemCode, the image path starting with
 * "/"); each image is a small solid PNG made once here, its colour taken from the article's id.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class InfoApi {
    InfoApi(MedicalServer server) {
        final JsonArray articles = server.data.getAsJsonArray("articles");
        // the rows of one item (column), from offset, at most limit of them
        server.route("/release/app/listArticleData", form -> {
            int offset = Integer.parseInt(form.get("offset"));
            int limit = Integer.parseInt(form.get("limit"));
            JsonArray rows = new JsonArray();
            int index = 0;
            for (JsonElement article : articles) {
                if (article.getAsJsonObject().get("itemCode").getAsString().equals(form.get("itemCode"))
                        && index++ >= offset && rows.size() < limit) {
                    rows.add(article);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("rows", rows);
            return reply;
        });
        for (JsonElement article : articles) {
            final byte[] png = png(Color.getHSBColor(article.getAsJsonObject().get("id").getAsInt() * 0.17f, 0.5f, 0.85f));
            server.route(article.getAsJsonObject().get("headImageUrl").getAsString(), form -> png);
        }
    }

    private static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
