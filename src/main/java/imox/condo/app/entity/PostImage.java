package imox.condo.app.entity;

import java.io.Serializable;

/**
 * A picture or PDF attached to a condo, incident or news item. Serializable because it travels
 * inside the Condo extra.
 */
public class PostImage implements Serializable {
    private String url;
    /**
     * The Storage file name.
     */
    private String name;
    /**
     * 1 image, 2 PDF.
     */
    private int type;

    public PostImage() {
    }

    public PostImage(String url, String name, int type) {
        this.url = url;
        this.name = name;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
