/*
 * Reads and writes a cluster-awareness configuration as a single clusteraware child element of the
 * current parent, with optional quorum-lost, active-availability-zone, active-nodes and
 * active-partitions children. Both directions push the ClusterAwareIr paired with an element onto
 * the visitor, let each setting visit the visitor so it reads or writes relative to that element,
 * and pop the pair again, so pushes and pops must stay balanced. Reading accepts whichever
 * children are present. Writing skips the element when type and quorum-lost are at their defaults
 * and the type is not a module parameter, and otherwise emits only the child that matches the
 * chosen type.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

    /**
     * Serialization routines for ClusterAwareIr.
     */
    public class ClusterAwareXml {

        /**
         * Does nothing when no clusteraware element exists, so every setting keeps the value it
         * already holds. Each child element is pushed while the clusteraware element is still on
         * the stack and popped before the next one is looked up.
         */
        public static void read(XmlVisitorIr.In in, ClusterAwareIr clusterAware) throws StreamBaseException {
            // Throws when the parent holds more than one clusteraware element, instead of silently
            // taking the first.
            Element clusterAwareElt = getClusterAwareTag(in.getParent(), "clusteraware");
            if (clusterAwareElt != null) {
                in.pushItemAndElement(clusterAware, clusterAwareElt);
                // The type is read from the clusteraware element itself; the other settings are
                // read only from their own child elements.
                clusterAware.clusterAwareType().visit(in);

                Element clusterAwareQuorumLostElt = getClusterAwareTag(clusterAwareElt, "quorum-lost");
                if (clusterAwareQuorumLostElt != null) {
                    in.pushItemAndElement(clusterAware, clusterAwareQuorumLostElt);
                    clusterAware.clusterAwareQuorumLost().visit(in);
                    in.popItemAndElement();
                }

                Element clusterAwareAvailabilityZoneElt = getClusterAwareTag(clusterAwareElt, "active-availability-zone");
                if (clusterAwareAvailabilityZoneElt != null) {
                    in.pushItemAndElement(clusterAware, clusterAwareAvailabilityZoneElt);
                    clusterAware.clusterAwareActiveAvailabilityZone().visit(in);
                    in.popItemAndElement();
                }

                Element clusterAwareActiveNodesElt = getClusterAwareTag(clusterAwareElt, "active-nodes");
                if (clusterAwareActiveNodesElt != null) {
                    in.pushItemAndElement(clusterAware, clusterAwareActiveNodesElt);
                    clusterAware.clusterAwareActiveNodes().visit(in);
                    in.popItemAndElement();
                }

                Element clusterAwareActivePartitionsElt = getClusterAwareTag(clusterAwareElt, "active-partitions");
                if (clusterAwareActivePartitionsElt != null) {
                    in.pushItemAndElement(clusterAware, clusterAwareActivePartitionsElt);
                    clusterAware.clusterAwareActivePartitions().visit(in);
                    in.popItemAndElement();
                }

                // Balances the outer push made before the type was read.
                in.popItemAndElement();
            }
        }


        /**
         * If needed, add a <clusteraware ...> tag for the passed in clusterAware configuration.
         */
        public static void write(XmlVisitorIr.Out out, ClusterAwareIr clusterAware) {
            // The type read here also picks the switch branch below, so only the child that
            // matches the current type can be written.
            ClusterAwareIr.ClusterAwareType type = clusterAware.clusterAwareType().get();

            // if there's no need to save any information because all of the
            //   settings are set at the operator's default, return without
            //   doing anything.
            if (!clusterAware.clusterAwareType().isModuleParam()) {
                // The skip needs all three conditions: a module-parameter type, a non-default
                // type, or a non-default quorum-lost setting each forces the element to be
                // written.
                if (clusterAware.clusterAwareType().getDefaultValue().equals(type)) {
                    if (clusterAware.clusterAwareQuorumLost().getDefaultValue().equals(clusterAware.clusterAwareQuorumLost().get())) {
                        return;
                    }
                }
            }
            Element parent = out.getParent();
            // Created detached from the parent; it is attached only at the end, and only when the
            // parent has no clusteraware element yet.
            Element clusterAwareElt =
                    parent.getOwnerDocument().createElement("clusteraware");
            out.pushItemAndElement(clusterAware, clusterAwareElt);
            clusterAware.clusterAwareType().visit(out);
            // Quorum-lost is written only when it differs from its default, matching read, which
            // leaves the default in place when the child is absent.
            if (!clusterAware.clusterAwareQuorumLost().getDefaultValue().equals(clusterAware.clusterAwareQuorumLost().get())) {
                Element quorumLostElt = Xml.addElement(clusterAwareElt, "quorum-lost");
                out.pushItemAndElement(clusterAware, quorumLostElt);
                clusterAware.clusterAwareQuorumLost().visit(out);
                out.popItemAndElement();
            }
            switch (type) {
                case ACTIVE_ZONE:
                    if (!clusterAware.clusterAwareActiveAvailabilityZone().getDefaultValue().equals(clusterAware.clusterAwareActiveAvailabilityZone().get())) {
                        Element activeAvailabilityZoneElt = Xml.addElement(clusterAwareElt, "active-availability-zone");
                        out.pushItemAndElement(clusterAware, activeAvailabilityZoneElt);
                        clusterAware.clusterAwareActiveAvailabilityZone().visit(out);
                        out.popItemAndElement();
                    }
                    break;

                case ACTIVE_MULTIPLE_NODES:
                    if (!clusterAware.clusterAwareActiveNodes().getDefaultValue().equals(clusterAware.clusterAwareActiveNodes().get())) {
                        Element activeNodesElt = Xml.addElement(clusterAwareElt, "active-nodes");
                        out.pushItemAndElement(clusterAware, activeNodesElt);
                        clusterAware.clusterAwareActiveNodes().visit(out);
                        out.popItemAndElement();
                    }
                    break;

                case ACTIVE_PARTITIONS:
                    // Partitions are compared by count rather than with a default value, so an
                    // empty list writes no active-partitions child.
                    if (clusterAware.clusterAwareActivePartitions().size() > 0) {
                        Element activePartitionsElt = Xml.addElement(clusterAwareElt, "active-partitions");
                        out.pushItemAndElement(clusterAware, activePartitionsElt);
                        clusterAware.clusterAwareActivePartitions().visit(out);
                        out.popItemAndElement();
                    }
                    break;

                default:
                    break;
            }
            // Pops the clusteraware element before the parent is searched, so the stack is back at
            // the parent.
            out.popItemAndElement();
            // When the parent already has a clusteraware element, the newly built one is thrown
            // away; with assertions enabled, the two must serialize to identical text.
            List<Element> clusterAwareElements = Xml.findAllElements(parent, "clusteraware");
            if (clusterAwareElements.isEmpty()) {
                parent.appendChild(clusterAwareElt);
            } else {
                Element existing = clusterAwareElements.get(0);
                assert (Xml.serialize(existing).equals(Xml.serialize(clusterAwareElt)));
            }
        }

        /**
         * Returns null when the element has no child with this tag, the child when there is one,
         * and throws when there are two or more, reporting the location of the second.
         */
        private static Element getClusterAwareTag(Element element, String tag) throws StreamBaseException {
            Element clusteraware = null;
            Iterator<Element> it = Xml.elements(element, tag);
            if (it.hasNext()) {
                clusteraware = it.next();
                if (it.hasNext()) {
                    throw new StreamBaseException(
                            XmlLocation.forNode(it.next()),
                            "Multiple " + tag + " definitions");
                }
            }
            return clusteraware;
        }
    }
