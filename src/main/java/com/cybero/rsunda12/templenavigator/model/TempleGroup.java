/*
 * Holds the fixed description of one group of temples: its key, category, title, image and data
 * sources, route map, temple count, radius and whether it may be shared.
 */
package com.cybero.rsunda12.templenavigator.model;

public class TempleGroup {
    private final String category;
    private final String imgsource;
    private final String dataSource;
    private final String key;
    private String snippet;
    private final String title;
    private final String radius;
    private final String routeMap;
    private final int templeCount;
    private final boolean shareable;

    public TempleGroup(String key, String category, int templeCount, String title, String snippet,
                       String radius, String imgsource, String dataSource, String routeMap, boolean shareable) {
        this.key = key;
        this.category = category;
        this.templeCount = templeCount;
        this.title = title;
        this.snippet = snippet;
        this.radius = radius;
        this.imgsource = imgsource;
        this.dataSource = dataSource;
        this.routeMap = routeMap;
        this.shareable = shareable;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A "file" category fills <cnt> with templeCount; any other category fills <rds> with radius.
     * category must be non-null.
     */
    public String getSnippet() {
        if(category.equals("file")){
            // Each call writes the result back into snippet, so the placeholder is replaced on the
            // first call and later calls find nothing left to replace. For example, templeCount 12
            // turns "<cnt> temples" into "12 temples".
            this.snippet = this.snippet.replaceAll("<cnt>",String.valueOf(templeCount));
        }else{
            this.snippet = this.snippet.replaceAll("<rds>",radius);
        }
        return this.snippet;
    }

    public String getCategory() { return category; }

    public String getImgSource(){ return imgsource;}

    public String getDataSource(){return dataSource;}

    public String getKey(){return key;}

    public String getRouteMap(){return routeMap;}

    public boolean getSharable(){return shareable;}
}
