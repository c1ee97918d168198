/*
 * The server's copy of a channel, filled by Gson or built by ChannelMapper through the
 * constructor. With no no-argument constructor, Gson leaves fields missing from the JSON at 0,
 * false or null. Kotlin sees each getter as a property, such as getAonly() as aonly, which the
 * mapper reads, so renaming a getter breaks the mapper.
 */
package br.cdn.tv.br.stbnative.presentation.channel.data;

import java.util.List;

/** Channel as the server sends it (GET /api/channels); hls/dash/poster are paths on the server. */
public class ChannelData {
    private int id;
    private int number;
    private String name;
    private String logo;
    private int rating;
    private List<Long> categories;
    private boolean aonly;
    private String hls;
    private String dash;
    private String poster;

    /**
     * The parameter order matches ChannelDTO's, and the mapper passes arguments by position in
     * both directions.
     */
    public ChannelData(int id, int number, String name, String logo, int rating, List<Long> categories,
                       boolean aonly, String hls, String dash, String poster) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.logo = logo;
        this.rating = rating;
        this.categories = categories;
        this.aonly = aonly;
        this.hls = hls;
        this.dash = dash;
        this.poster = poster;
    }

    public int getId() { return id; }
    public int getNumber() { return number; }
    public String getName() { return name; }
    public String getLogo() { return logo; }
    public int getRating() { return rating; }
    public List<Long> getCategories() { return categories; }
    public boolean getAonly() { return aonly; }
    public String getHls() { return hls; }
    public String getDash() { return dash; }
    public String getPoster() { return poster; }
}
