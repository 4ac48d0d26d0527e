package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.PreRugglesLegacyGatherTargetListBuilder;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Serialization routines for operators using GatherParamsIr.
 */
public class GatherParamsXml {

    /**
     * Rebuilds the target list from the legacy expression, delta-mode and delta-input-prefix
     * attributes. This happens only when the params report that the list needs an upgrade.
     */
    public static void upgradeTargetList(XmlVisitorIr.In in, GatherParamsIr params) throws StreamBaseException {
        TargetListIr targetList = params.getTargetList();
        if (params.doesTargetListNeedUpgrade(targetList)) {

            // First, get the number of inputs.

            int inputCount = 0;
            // Only input children are counted, and other tags are ignored. The builder needs this
            // count for the legacy layout.
            for (Element elt : Util.iter(Xml.elements(in.getParent()))) {
                if (elt.getTagName().equals("input")) {
                    inputCount++;
                }
            }

            // Get the legacy parameters

            NamedValueMapIr exprs = new NamedValueMapIr("expression", "expression-name", "expression", in.getLocation());
            // An absent delta-mode reads as false.
            AttrBool deltaMode = new AttrBool(new Desc<Boolean>("delta-mode",
                    Boolean.valueOf(false)), in.getLocation());
            ListStringParamIr deltaInputPrefix = new ListStringParamIr(ListDesc.createParam(
                    "delta-input-prefix", LocatedString.class), in.getLocation());
            try {
                exprs.visit(in);
                deltaMode.visit(in);
                deltaInputPrefix.visit(in);
            } catch (StreamBaseException ex) {
                // Read failures surface as type-check errors rather than as plain
                // StreamBaseExceptions.
                throw new TypecheckException(ex);
            }

            // Create a legacy target list builder

            PreRugglesLegacyGatherTargetListBuilder<RuntimeException> builder = new PreRugglesLegacyGatherTargetListBuilder<RuntimeException>(
                    inputCount, deltaMode.getLocated(), deltaInputPrefix, exprs);

            // re-build the map from the target list from the information above.

            List<TypecheckException> errors = targetList.buildTargetList(builder);
            // Only the first build error is thrown, and any others are dropped.
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
        }
    }

    /**
     * Upgrading from old gather attributes, see if we have a timeout and/or
     * output the last time field, and fill out the new attrs accordingly.
     * Without a timeout or last time field, set emitOnCompletion true and
     * keep-last. With a timeout, set keep-first, and set emitOnCompletion
     * true unless the last time field is output.
     */
    public static void upgrade(XmlVisitorIr.In in, GatherParamsIr params) throws TypecheckException {
        // Mapping of the legacy settings: no timeout and no last time gives emit true with
        // KEEP_LAST. A timeout without last time gives emit true with KEEP_FIRST. A timeout with
        // last time gives emit false with KEEP_FIRST. Last time without a timeout falls through
        // and changes neither setting.
        if (params.needsUpgrade()) {
            LocatedString timeout = params.timeout().getLocated();
            boolean lastTime = params.shouldOutputLastTimeField().getLocated().getValue();
            if (timeout == null && !lastTime) {
                params.emitOnCompletion().set(Loc.wrap(true, in.getLocation()));
                params.replacementPolicy().set(Loc.wrap(GatherParamsIr.ReplacementType.KEEP_LAST, in.getLocation()));
            } else {
                if (timeout != null && !lastTime) {
                    params.emitOnCompletion().set(Loc.wrap(true, in.getLocation()));
                    params.replacementPolicy().set(Loc.wrap(GatherParamsIr.ReplacementType.KEEP_FIRST, in.getLocation()));
                } else {
                    if (timeout != null && lastTime) {
                        params.emitOnCompletion().set(Loc.wrap(false, in.getLocation()));
                        params.replacementPolicy().set(Loc.wrap(GatherParamsIr.ReplacementType.KEEP_FIRST, in.getLocation()));
                    } else {
                        assert false;
                    }
                }
            }
        }
    }
}
