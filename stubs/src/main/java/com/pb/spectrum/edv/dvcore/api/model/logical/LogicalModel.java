// Stand-in for an outside model class: a logical model of entities and the links between them.
package com.pb.spectrum.edv.dvcore.api.model.logical;

import java.util.ArrayList;
import java.util.List;

public class LogicalModel {

    private List<Entity> entities = new ArrayList<>();
    private List<Link> links = new ArrayList<>();

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
