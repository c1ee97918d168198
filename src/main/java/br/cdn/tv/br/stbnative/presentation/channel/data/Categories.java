/*
 * Gson fills these private fields by name from each category object. The class offers only
 * getters, so nothing here changes them.
 */
package br.cdn.tv.br.stbnative.presentation.channel.data;

/** Channel category as the server sends it (GET /api/categories). */
public class Categories {
    private int id;
    private String name;
    private String favicon;
    private boolean favorite;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getFavicon() { return favicon; }
    public boolean getFavorite() { return favorite; }
}
