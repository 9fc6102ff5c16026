package app.cache;

import java.io.Serializable;

/**
 * One catalog item of any type: "live", "movie", "series" or "episode". Fields default to empty
 * strings rather than null.
 */
public class Channel implements Serializable {
    public String id = "";
    public String title = "";
    public String type = "";
    public String categoryId = "";
    public String posterUrl = "";
    public String extension = "";
    public String year = "";
    public String genre = "";
    public String rating = "";
    public String synopsis = "";
    public String cast = "";
    public String seriesId = "";
    public String season = "";
    public String episode = "";
}
