package hr.welralor.tportal.taplikacije.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's answer to /promotions/: a status ("OK" when it holds a set), the rotate flag and the
 * promotions in the order they are shown.
 */
public class PromotionResponse {

    public String status;
    public boolean rotate;
    public List<Promotion> promotions = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public List<Promotion> getActivePromotions() {
        List<Promotion> active = new ArrayList<>();
        for (Promotion p : promotions) {
            if (p.isActive()) {
                active.add(p);
            }
        }
        return active;
    }

    /**
     * Returns null when the text does not parse as a response.
     */
    public static PromotionResponse parse(String json) {
        try {
            return new Gson().fromJson(json, PromotionResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
