package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.List;

import org.w3c.dom.Element;

public class ConstantsXml {

    /**
     * Read all of the local ConstantIr elements from the parent element into
     * the set of constants in the supplied ConstantsIr container.
     */
    public static void read(XmlVisitorIr.In in, ConstantsIr constants)
            throws StreamBaseException {
        List<Element> elementList = Xml.findAllElements(in.getParent(), "constant");
        for (Element elt : elementList) {
            // Each constant gets the location of its own element. It is added to the container
            // only after its visit has filled it in.
            ConstantIr constant = new ConstantIr(XmlLocation.forNode(elt));
            in.pushItemAndElement(constant, elt);
            constant.visit(in);
            constants.addLocalConstant(constant);
            in.popItemAndElement();
        }
    }

    /**
     * Write all of the local ConstantIr elements from the set in ConstantsIr
     * to the output parent Element.
     */
    public static void write(XmlVisitorIr.Out out, ConstantsIr constants) {
        // Writing in sorted order makes the output independent of the order in which constants
        // were added.
        List<ConstantIr> sorted = constants.getSortedLocalConstants();
        for (ConstantIr constant : sorted) {
            constant.visit(out);
        }
    }


}
