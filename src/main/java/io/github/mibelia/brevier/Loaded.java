/*
 * Bundles twenty result values into one object whose fields are all final and set once by the
 * single constructor, with no checks or defaults.
 */
package io.github.mibelia.brevier;

import java.util.List;

/** What loading a page produced. */
public final class Loaded {
    public final boolean ok;
    public final String address;
    public final String external;
    public final String title;
    public final boolean listing;
    public final boolean served;
    public final String copy;
    public final boolean internal;
    public final String anchor;
    /**
     * Typed as Object though the constructor accepts a List, so readers must cast back to List to
     * reach the elements; the same holds for feeds and ways.
     */
    public final Object site;
    public final Object feeds;
    public final Entry directory;
    public final String project;
    public final String check;
    public final Page page;
    public final String offer;
    public final Object ways;
    /**
     * Boxed so it can be null, unlike continueShare, which always holds a plain int.
     */
    public final Integer continueAt;
    public final int continueShare;
    public final Entry next;

    /**
     * Assigns each argument to its field unchanged, so lists and other objects are shared with the
     * caller rather than copied.
     */
    public Loaded(boolean ok, String address, String external, String title, boolean listing, boolean served, String copy, boolean internal, String anchor, List site, List feeds, Entry directory, String project, String check, Page page, String offer, List ways, Integer continueAt, int continueShare, Entry next) {
        this.ok = ok;
        this.address = address;
        this.external = external;
        this.title = title;
        this.listing = listing;
        this.served = served;
        this.copy = copy;
        this.internal = internal;
        this.anchor = anchor;
        this.site = site;
        this.feeds = feeds;
        this.directory = directory;
        this.project = project;
        this.check = check;
        this.page = page;
        this.offer = offer;
        this.ways = ways;
        this.continueAt = continueAt;
        this.continueShare = continueShare;
        this.next = next;
    }
}
