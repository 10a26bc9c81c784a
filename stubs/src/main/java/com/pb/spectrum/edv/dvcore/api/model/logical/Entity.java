// Stand-in for an outside model class: an entity of a logical model.
package com.pb.spectrum.edv.dvcore.api.model.logical;

import java.util.ArrayList;
import java.util.List;

public class Entity {

    private String name;
    private List<Attribute> attributes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }
}
