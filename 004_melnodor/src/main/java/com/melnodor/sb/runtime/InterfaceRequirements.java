package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description of apps an app claims to implement.
 * Each app can have multiple "implements" directives, which cause multiple InterfaceRequirements
 * to be applied to the app.
 */
public class InterfaceRequirements {
    /**
     * Each constant's toString() is its description, so error messages read like "input stream
     * Foo".
     */
    public enum RequirementType {
        IN_STREAM("input stream"),
       OUT_STREAM("output stream"),
         IN_TABLE("input table"),
        OUT_TABLE("output table");

        RequirementType(String description) {
            this.description = description;
        }

        final String description;

        public String toString() { return description; }
    }

    /**
     * One item that an implementing app must supply. It is an inner (non-static) class, so it
     * needs an enclosing InterfaceRequirements. fulfilled starts false, and only fulfill() sets
     * it; nothing clears it.
     */
    public class Requirement implements LocatedItem {
        public Requirement(Stream it, RequirementType type, LocatedString fromApp) {
            this.type = type;
            this.fromApp = fromApp;
            this.itemName = it.getName();
            this.itemSchema = it.getSchema();
            // Streams carry no index schema, so stream requirements keep a null tableSchema.
            this.tableSchema = null;
            this.fulfilled = false;
        }

        public Requirement(Relation it, RequirementType type, LocatedString fromApp) {
            this.type = type;
            this.fromApp = fromApp;
            this.itemName = it.getName();
            this.itemSchema = it.getSchema();
            this.tableSchema = it.getTableSchema();
            this.fulfilled = false;
        }

        /**
         * For example, an IN_STREAM named Foo gives "input stream Foo".
         */
        public String toStringForError() {
            return MessageFormat.format("{0} {1}", type, itemName);
        }

        /**
         * Called when a requiremet is satisfied by its implementor app
         */
        public void fulfill() {
            this.fulfilled = true;
        }

        private String itemName;
        private Schema itemSchema;
        private TableSchema tableSchema;
        private LocatedString fromApp;
        private RequirementType type;
        private boolean fulfilled;

        public String getItemName() {
            return itemName;
        }

        public RequirementType getRequirementType() {
            return type;
        }

        public Schema getSchema() {
            return itemSchema;
        }

        public TableSchema getTableSchema() {
            return tableSchema;
        }

        public Location getLocation() {
            return fromApp.getLocation();
        }
    }

    /**
     * Keyed by plain item name, not by name and type. A later put with the same name replaces the
     * earlier requirement, so a stream declared as both input and output ends up as OUT_STREAM
     * only.
     */
    private final Map<String, Requirement> requirements = new HashMap<String, Requirement>();


    /**
     * Add the requirements described by an app.
     * It's visible, externally-facing items form an "appIsAnInterface", to which an implementor
     * can declare itself to adhere.
     * @param inter App to compute requirements form
     * @param interName
     * @throws TypecheckException
     */
    public void addAsInterface(App inter, final LocatedString interName) throws TypecheckException {
        // Before each put, any existing requirement of that name is checked against the new item.
        // Two interfaces, or one interface and an interface it extends, that name the same item
        // must therefore agree on its kind and schema.
        AppItemVisitor<TypecheckException, Object> addRequirementsVisitor =
            new NoopAppItemVisitor<TypecheckException, Object>() {
            @Override
            public void visitStream(Stream s, Object visitContext) throws TypecheckException {
                // isInternalStream() can't be used here since these streams may be marked "internal"
                // but still need matching when being implemented by another app.
                if (s.isExplicitInputStream()) {
                    assertMatchesIfExists(s.getName(), s.getSchema(), null, RequirementType.IN_STREAM, interName);
                    requirements.put(s.getName(), new Requirement(s, RequirementType.IN_STREAM, interName));
                }

                if (s.isExplicitOutputStream()) {
                    assertMatchesIfExists(s.getName(), s.getSchema(), null, RequirementType.OUT_STREAM, interName);
                    // It's possible to have an output stream with the same name as an input stream, so be
                    // specific about the type.
                    requirements.put(s.getName(), new Requirement(s, RequirementType.OUT_STREAM, interName));
                }
            }
            @Override
            public void visitRelation(Relation r, Object visitContext) throws TypecheckException {
                // A table that is both an input and a shared output is stored twice under one
                // name, and the OUT_TABLE entry replaces the IN_TABLE one.
                if (r.isInput()) {
                    assertMatchesIfExists(r.getName(), r.getSchema(), r.getTableSchema(), RequirementType.IN_TABLE, interName);
                    requirements.put(r.getName(), new Requirement(r, RequirementType.IN_TABLE, interName));
                }
                if (r.getVisibility().isSharedOutput()) {
                    assertMatchesIfExists(r.getName(), r.getSchema(), r.getTableSchema(), RequirementType.OUT_TABLE, interName);
                    requirements.put(r.getName(), new Requirement(r, RequirementType.OUT_TABLE, interName));
                }
            }
            @Override
            public void visitImplements(ImplementsItem it, Object visitContext) throws TypecheckException {
                // Collect the requirements of interfaces this interface itself implements
                for (Item item: it.getInterfaceApp().items())
                    item.visit(this, visitContext);
            }
        };
        // Requirements already added before a failing item stay in the map; the exception does not
        // roll them back.
        try {
            for (Item it: inter.items()) {
                it.visit(addRequirementsVisitor, null);
            }
        } catch (TypecheckException ex) {
            // When it fails, make the error point at the interface, not something in the
            // interface that actually failed, since that's what we're adding right now.
            throw new TypecheckException(interName,
                MessageFormat.format("Error extending interface {0}: {1}",
                    interName, ex.getMessage()),
                ex);
        }
    }

    /**
     * Indicate that another required item has been implemented.  If one of these requirements
     * doesn't match, instead an exception is thrown.
     * @param name
     * @param schema
     * @param tableSchema
     * @param typ
     * @throws TypecheckException
     */
    private void checkOff(LocatedString name, Schema schema, TableSchema tableSchema,
                          RequirementType typ) throws TypecheckException {
        // The match is checked before anything is marked. A mismatch throws, and the requirement
        // stays unfulfilled.
        String strName = Loc.unwrap(name);
        assertMatchesIfExists(strName, schema, tableSchema, typ, name);
        Requirement req = get(strName);
        // If there is no requirement with the provided name, it should be ignored (e.g. if it is
        // "internal" and do not need matching to be implemented.
        if (req != null)
            req.fulfill();
    }

    private Requirement get(String name) {
        return requirements.get(name);
    }

    /**
     * Nothing is compared when no requirement of that name exists yet.
     */
    private void assertMatchesIfExists(String name, Schema schema, TableSchema tableSchema,
                                       RequirementType typ, LocatedItem errorLoc) throws TypecheckException {
        if (get(name) != null)
            errorIfDoesntMatch(name, schema, tableSchema, typ, errorLoc);
    }

    /**
     * Check a new app (with its name) against the collected requirements to see if it
     * implements them or not.
     * @param app
     * @param doErrorIfUnfulfilled
     * @throws TypecheckException
     */
    public void fulfill(App app, boolean doErrorIfUnfulfilled) throws TypecheckException {
        // The branch order decides the kind. A stream that is an explicit input is checked only as
        // IN_STREAM, even if it is also an output. Implicit inputs are checked only when the
        // stream is not an output.
        List<Stream> streams = app.streams();
        for (Stream s : streams) {
            if (s.isExplicitInputStream()) {
                checkOff(s.getLocatedName(), s.getSchema(), null, RequirementType.IN_STREAM);
            } else if (s.isOutputStream()) {
                checkOff(s.getLocatedName(), s.getSchema(), null, RequirementType.OUT_STREAM);
            } else if (s.isInputStream()) {
                checkOff(s.getLocatedName(), s.getSchema(), null, RequirementType.IN_STREAM);
            }
        }

        for (Relation r : app.getInputTables()) {
            checkOff(r.getLocatedName(), r.getSchema(), r.getTableSchema(), RequirementType.IN_TABLE);
        }
        for (Relation r : app.getOutputTables()) {
            checkOff(r.getLocatedName(), r.getSchema(), r.getTableSchema(), RequirementType.OUT_TABLE);
        }

        // Fulfilled flags persist across calls. Several fulfill(..., false) calls followed by one
        // with true reports whatever none of them supplied.
        if (doErrorIfUnfulfilled)
            errorIfUnfulfilled();
    }

    /**
     * All missing items are reported in one exception, whose location spans every missing
     * requirement. The list order follows HashMap iteration, so it is not stable.
     */
    private void errorIfUnfulfilled() throws TypecheckException {
        List<InterfaceRequirements.Requirement> notFullfilled =
                new ArrayList<InterfaceRequirements.Requirement>();
        List<String> notFullfilledStrings =
                new ArrayList<String>();

        for (Requirement req : requirements.values()) {
            if (!req.fulfilled) {
                notFullfilled.add(req);
                notFullfilledStrings.add(req.toStringForError());
            }
        }
        if (!Util.isEmpty(notFullfilled)) {
            throw new TypecheckException(Location.superSet(notFullfilled),
                    MessageFormat.format("Interface implementation is missing these elements: {0}",
                            Util.join(",", notFullfilledStrings)));
        }
    }

    private void errorIfDoesntMatch(String name, Schema schema, TableSchema tableSchema,
                  RequirementType typ, LocatedItem errorLoc) throws TypecheckException {
        // With neither schema given, every check is skipped, including the stream-kind check
        // below.
        if (schema == null && tableSchema == null) return; // guys who don't care but implements it

        Requirement req = requirements.get(name);
        // Falls back to the interface's location when the caller has none.
        if (errorLoc == null || errorLoc == Location.NOWHERE)
            errorLoc = req.fromApp.getLocation();

        // Sometimes, an item might be required of one type but supply as another, which can
        // sometimes cause a stream-fired match to succeed (then fail later in typechecking).
        // Insure we aren't doing that here.
        if ((typ == RequirementType.IN_STREAM || typ == RequirementType.OUT_STREAM) && req.type != typ)
            throw new TypecheckException(errorLoc, MessageFormat.format(
                "{0} is an {1}, but is required to be an {2}", name, typ, req.type));

        // Input streams are compared with sameFieldsAs. All other kinds are compared ignoring
        // field order.
        if ((typ == RequirementType.IN_STREAM) ?
            !schema.sameFieldsAs(req.itemSchema) :
            !SchemaUtil.sameFieldsIgnoreOrder(schema, req.itemSchema)) {
            throw new SchemaMismatchException(errorLoc, MessageFormat.format(
                    "Schema of \"{0}\" does not match interface \"{1}\"", name, req.fromApp),
                    req.itemSchema, schema);
        }
        // Indexes are compared only when the caller supplies a table schema.
        if (tableSchema != null && !req.tableSchema.sameAs(tableSchema)) {
            throw new TypecheckException(errorLoc, MessageFormat.format(
                        "Indexes of \"{0}\" do not match interface \"{1}\"", name, req.fromApp));
        }
    }

    /**
     * Group requirements by the app name that set them
     * @return
     */
    public Map<LocatedString, ? extends List<InterfaceRequirements.Requirement>> getRequirementsBySource() {
        // Grouped by the LocatedString of the interface that added each requirement. Requirements
        // from the same interface share that object.
        Map<LocatedString, ArrayList<InterfaceRequirements.Requirement>> ret =
            new HashMap<LocatedString, ArrayList<InterfaceRequirements.Requirement>>();
        for (Requirement req : requirements.values()) {
            if (!ret.containsKey(req.fromApp))
                ret.put(req.fromApp, new ArrayList<InterfaceRequirements.Requirement>());
            ret.get(req.fromApp).add(req);
        }

        return ret;
    }
}
