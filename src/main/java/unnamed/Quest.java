/*
 * Keeps a quest's id, title and description, set once in the constructor, and draws the title and
 * wrapped description through Draw's centring helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A quest as the task screen shows it and the save keeps it: id, title and description.
 */
public final class Quest {

    private int id;
    private String title;
    private String description;

    public Quest(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public final int getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Draws the title, then the description wrapped to the 176 px panel in up to 3 lines, between
     * the quest icons (y 116) and the kill count line (y 234).
     */
    public final void draw(Graphics g) {
        // Passing the title's own length as the per-line count keeps it on one line, centred by
        // its pixel width.
        Draw.drawText(g, title, title.length(), 136);
        // With a charWidth of 12, 176 / 12 - 1 gives 13 characters per line.
        Draw.drawTextWrapped(g, description, 176 / GameData.charWidth - 1, 160, 3, true);
    }
}
