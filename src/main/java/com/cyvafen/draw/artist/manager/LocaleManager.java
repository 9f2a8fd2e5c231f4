/*
 * Holds the user-visible strings for one language in an eagerly created singleton. init fills the
 * map with Russian text when the locale is exactly "ru" and with English for any other value; both
 * branches write the same seventeen keys, so a second init replaces every entry. t and
 * getCharacters only read the map, so before init they return null.
 */
package com.cyvafen.draw.artist.manager;

import java.util.HashMap;
import java.util.Map;

public class LocaleManager {

    private static LocaleManager ourInstance = new LocaleManager();
    /**
     * Single map for the active language; keys are the codes passed to t.
     */
    private Map<String, String> translations = new HashMap<String, String>();

    private LocaleManager() {
    }

    public static LocaleManager getInstance() {
        return ourInstance;
    }

    public void init(String locale) {
        // A null locale throws a NullPointerException here; any string other than "ru", including
        // "RU" or "ru_RU", falls through to English.
        if (locale.equals("ru")) {
            // Not shown text but the glyph list handed to font generation, so every translated
            // string must use only characters present in this entry.
            translations.put("characters", "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯRUB$ABCDEFGHIJKLMNOPQRSTUVWXYZабвгдеёжзийклмнопрстуфхцчшщъыьэюя1234567890.,:;_¡!¿?\"'+-*/()[]={}%");
            translations.put("painting", "Рисование");
            translations.put("more_games", "Еще игры");
            translations.put("main_menu", "Главное меню");
            translations.put("menu", "Меню");
            translations.put("share", "Поделиться");
            translations.put("rate", "Оценить");
            translations.put("size", "Размер");
            translations.put("opacity", "Прозрачность");
            translations.put("background", "Фон");
            translations.put("outline", "Раскраска");
            translations.put("subscription", "Получите еще больше раскрасок и их обновление");
            translations.put("subscription_week", "На неделю");
            translations.put("subscription_month", "На месяц");
            translations.put("subscription_cancel", "Закрыть");
            // Embedded "\n" sequences split the message into separate lines when drawn.
            translations.put("subscription_success", "Спасибо за подписку!\nВаши новые раскраски\nуже начали загружаться");
            translations.put("subscription_success_close", "Хорошо");
        } else {
            translations.put("characters", "ABCDEFGHIJKLMNOPQRSTUVWXYZ$рубabcdefghijklmnopqrstuvwxyz1234567890.,:;_¡!¿?\"'+-*/()[]={}%");
            translations.put("painting", "Painting");
            translations.put("more_games", "More games");
            translations.put("main_menu", "Main menu");
            translations.put("menu", "Menu");
            translations.put("share", "Share");
            translations.put("rate", "Rate");
            translations.put("size", "Size");
            translations.put("background", "Background");
            translations.put("opacity", "Opacity");
            translations.put("outline", "Coloring");
            translations.put("subscription", "Get more contours and updates");
            translations.put("subscription_week", "For a week");
            translations.put("subscription_month", "For a month");
            translations.put("subscription_cancel", "Close");
            translations.put("subscription_success", "Thank you for a subscription!\n Your new contours\nare downloading now");
            translations.put("subscription_success_close", "Ok");
        }
    }

    /**
     * Returns null for an unknown code, for example a misspelled key, rather than failing.
     */
    public String t(String code) {
        return translations.get(code);
    }

    public String getCharacters() {
        return translations.get("characters");
    }
}
