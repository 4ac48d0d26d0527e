/*
 * The target list of an operator in IR form: an optional name, a goal schema, one named section
 * per input and a list of additional field changes, all as children. The expected section names
 * are fixed at construction and are not children, so clone passes them to the new object
 * explicitly. buildTargetList clears the content and refills it through a builder proxy, creating
 * sections and changes as the builder reports them. The visited flag, set when content is read or
 * built, lets needsUpgrade tell a list that was never filled from one that is merely empty.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.expr.QualifierModifier;
import com.melnodor.sb.expr.TargetListBuilder;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;
import java.util.List;

/**
 * The target list of an operator: how its output fields are made from the fields of its named
 * inputs (one section per input) plus additional expressions, optionally shaped by a goal
 * schema.
 */
public class TargetListIr extends BaseIr {
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr();
    private static final Desc<String> GOAL_SCHEMA = new Desc<String>("goal-schema").xmlAttr();
    /**
     * Sections are stored under "item" elements, additional changes under "expressions".
     */
    private static final ListDesc<TargetListSectionIr> SECTIONS = ListDesc.create("item", TargetListSectionIr.class);
    private static final ListDesc<TargetFieldChangeIr> EXPRESSIONS = ListDesc.create("expressions", TargetFieldChangeIr.class);

    /**
     * The sections of a target list, by input name.
     */
    public static class TargetListSections extends NamedListIr<TargetListSectionIr> {
        public TargetListSections(LocatedItem location) {
            super(SECTIONS, location);
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptTargetListSections(this);
        }
    }

    private final AttrString name;
    private final SchemaReferenceIr goalSchema;
    private final TargetListSections fieldSections;
    private final ListIrObjs<TargetFieldChangeIr> additionalExpressions;
    /**
     * The input names this list is built for; it is a fixed-size view of the array given to the
     * constructor.
     */
    private final List<String> expectedSections;
    /**
     * Set once a target-list element with content has been read.
     */
    private boolean visited;

    public TargetListIr(LocatedItem location, String[] expectedSections) {
        this(location, null, expectedSections);
    }

    public TargetListIr(LocatedItem location, String name, String[] expectedSections) {
        super(location);
        this.name = new AttrString(NAME, location);
        // With a null name the name attribute stays unset.
        if (name != null)
            this.name.set(name);
        this.goalSchema = new SchemaReferenceIr(GOAL_SCHEMA, location);
        this.fieldSections = new TargetListSections(location);
        this.additionalExpressions = new ListIrObjs<TargetFieldChangeIr>(EXPRESSIONS, location);
        this.expectedSections = Arrays.asList(expectedSections);
    }

    /**
     * Target lists are built for a fixed set of sections, so a copy keeps that set.
     */
    @Override
    public TargetListIr clone(LocatedItem location) throws CloneNotSupportedException {
        // The name and the expected sections go to the constructor, and setImpl then deep-copies
        // the children.
        TargetListIr ret = new TargetListIr(location, name.get(), expectedSections.toArray(new String[0]));
        ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
        return ret;
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        super.setImpl(other, location, deepOrShallow);
        // The visited flag is not a child, so it is copied by hand; without this, a copy of a list
        // read from an empty element would report needsUpgrade.
        visited = ((TargetListIr) other).visited;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTargetList(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Neither the expected sections nor the visited flag are children, so visitors and generic
        // copies do not see them.
        return children(name, goalSchema, fieldSections, additionalExpressions);
    }

    public AttrString name() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public SchemaReferenceIr goalSchema() {
        return goalSchema;
    }

    public TargetListSections getFieldSections() {
        return fieldSections;
    }

    public ListIrObjs<TargetFieldChangeIr> additionalExpressions() {
        return additionalExpressions;
    }

    public List<TargetFieldChangeIr> getAdditionalExpressions() {
        // The same list object as additionalExpressions(), typed as a plain List.
        return additionalExpressions;
    }

    public void setAdditionalExpressions(List<TargetFieldChangeIr> expressions) {
        // Replaces all current additional expressions with the given ones.
        additionalExpressions.set(expressions);
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isEmpty() {
        // The name and the goal schema are not counted, so a list with only a goal schema is
        // empty.
        return fieldSections.isEmpty() && additionalExpressions.isEmpty();
    }

    /**
     * True for a target list that was neither read from a target-list element nor filled in: it
     * must be built from the legacy parameters of its operator.
     */
    public boolean needsUpgrade() {
        // A list read from a target-list element with content has visited set, so it never needs
        // upgrading even when it has no sections.
        return !visited && isEmpty();
    }

    /**
     * Adds the section, replacing a section of the same name.
     */
    public void addFieldSection(TargetListSectionIr section) {
        TargetListSectionIr old = fieldSections.getByName(section.getName());
        if (old != null)
            fieldSections.set(fieldSections.indexOfObject(old), section);
        else
            fieldSections.add(section);
    }

    /**
     * Removes the section of the given name, if there is one.
     */
    public void removeFieldSection(String sectionName) {
        fieldSections.remove(sectionName);
    }

    public TargetListSectionIr createFieldSection(String sectionName, Loc<Selection> selection) {
        // The new section is located at the selection.
        TargetListSectionIr section = new TargetListSectionIr(selection);
        section.name().set(sectionName);
        section.selection().set(selection);
        addFieldSection(section);
        return section;
    }

    /**
     * Adds an empty (selecting no fields) section for every expected input that has none.
     */
    public void createExpectedSections() {
        for (String section : expectedSections) {
            // Existing sections are left alone; each missing one is appended in the order of the
            // expected names.
            if (fieldSections.getByName(section) == null)
                createFieldSection(section, Loc.wrap(Selection.NONE, this));
        }
    }

    /**
     * Replaces the content of this target list with what the builder produces.
     *
     * @return the problems the builder found
     */
    public <T extends Exception> List<TypecheckException> buildTargetList(TargetListBuilder<T> builder) throws T {
        // Both lists are cleared first, so the result holds only what the builder adds; expected
        // sections are not recreated unless the builder reports them.
        fieldSections.clear();
        additionalExpressions.clear();
        List<TypecheckException> ret = builder.buildTargetList(new TargetListBuilder.Proxy<T>() {
            @Override
            public void addQualifier(LocatedString qualifier, LocatedString prefix, LocatedString suffix,
                    Selection selection, List<QualifierModifier> modifiers) {
                // The qualifier names the section and locates its selection; since
                // createFieldSection replaces a section of the same name, a repeated qualifier
                // replaces the earlier section and its changes.
                TargetListSectionIr section = createFieldSection(qualifier.getString(), Loc.wrap(selection, qualifier));
                // A null prefix or suffix leaves that attribute unset.
                if (prefix != null)
                    section.fieldPrefix().set((Loc) prefix);
                if (suffix != null)
                    section.fieldSuffix().set((Loc) suffix);
                for (QualifierModifier modifier : modifiers) {
                    // Each modifier becomes a change located at the qualifier and added to the
                    // section in the builder's order.
                    TargetFieldChangeIr change = new TargetFieldChangeIr(qualifier);
                    change.action().set(modifier.getAction());
                    change.fieldName().set((Loc) modifier.getField());
                    // For a modifier the expression is optional; an extra expression below sets
                    // its expression without a null check.
                    if (modifier.getExpression() != null)
                        change.expression().set((Loc) modifier.getExpression());
                    section.fieldChanges().add(change);
                }
            }

            @Override
            public void addExtraExpression(Action action, LocatedString field, LocatedString expression) {
                TargetFieldChangeIr change = new TargetFieldChangeIr(field);
                change.action().set(action);
                change.fieldName().set((Loc) field);
                change.expression().set((Loc) expression);
                additionalExpressions.add(change);
            }
        });
        // This is reached only when the builder returns; if it throws, visited keeps its old value
        // and the lists stay cleared or partly filled.
        visited = true;
        return ret;
    }

    @Override
    public String toString() {
        // Only the sections and additional expressions are printed; the name and goal schema are
        // left out.
        return "TargetListIr [sections=" + fieldSections + ", expressions=" + additionalExpressions + "]";
    }
}
