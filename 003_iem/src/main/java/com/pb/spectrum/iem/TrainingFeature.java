package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A training feature of a model, listed as a <tt>trainingFeature</tt> element of the
 * TrainingOptions XML.
 *
 */
@XmlType(name = "TrainingFeature")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrainingFeature {
}
