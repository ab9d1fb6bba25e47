package io.github.mibelia.brevier;

/**
 * Every field is final and stored exactly as passed; nothing rejects null for source, alt or find.
 */
public final class Block$Image extends Block {
    public final String source;
    public final String alt;
    public final boolean inline;
    public final String find;

    public Block$Image(int at, String source, String alt, boolean inline, String find) {
        super(at);
        this.source = source;
        this.alt = alt;
        this.inline = inline;
        this.find = find;
    }
}
