package app.core;

import java.util.List;

public final class AppInfo {
    public List items;
    public String title;
    public String subtitle;
    public String summary;
    public String author;
    public String url;
    public String iconUrl;
    public String color;
    public String tag;
    public String footer;
    public long timeout;
    public long interval;
    public String host;
    public String path;
    public String query;
    public boolean enabled;
    public boolean visible;

    /**
     * Writes fields in a fixed order that any reader must mirror exactly.
     */
    public final void writeTo(MessageBuffer builder) {
        builder.writeString(this.title);
        builder.writeString(this.subtitle);
        builder.writeString(this.summary);
        builder.writeString(this.author);
        builder.writeString(this.url);
        builder.writeString(this.iconUrl);
        builder.writeString(this.color);
        builder.writeString(this.tag);
        // items sits between tag and footer, not in declaration order; moving this call would
        // shift every field after it.
        builder.writeList(this.items);
        builder.writeString(this.footer);
        builder.writeLong(this.timeout);
        builder.writeLong(this.interval);
        builder.writeString(this.host);
        builder.writeString(this.path);
        builder.writeString(this.query);
        builder.writeBoolean(this.enabled);
        builder.writeBoolean(this.visible);
    }
}
