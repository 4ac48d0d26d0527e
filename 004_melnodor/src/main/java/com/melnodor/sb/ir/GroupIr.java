/*
 * Models a GUI group element as a box that adds color, header color, visual state and layout-lock
 * attributes plus a named list of members. Each attribute is built from a static descriptor and
 * the group's location. getChildren appends them after the box's own children, so traversal sees
 * them. Members are added and removed by name, each new Member is placed at the group's location,
 * and visitors are dispatched through acceptGroup for the group or acceptGroupMember for each
 * member.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name = "gui.group")
public class GroupIr extends BoxIr {

    private static final Desc<String> COLOR = new Desc<String>("color").xmlAttr();
    private static final Desc<String> COLOR_HEADER = new Desc<String>("color-header").xmlAttr();
    /**
     * Visual state defaults to "open" when the attribute is not given.
     */
    private static final Desc<String> VISUAL_STATE = new Desc<String>("visual-state", "open").xmlAttr();
    /**
     * Defaults to false, and that default value is not written out when serializing.
     */
    private static final Desc<Boolean> LAYOUT_LOCKED = new Desc<Boolean>("layout-locked", false).xmlAttr().noSerializeDefault();
    private static final ListDesc<Member> MEMBERS = ListDesc.create(Member.class);
    
    private final AttrString color;
    private final AttrString headerColor;
    private final AttrString visualState;
    private final AttrBool layoutLocked;
    private final NamedListIr<Member> members;
    
    public GroupIr(LocatedItem location) {
        super(location);
        color = new AttrString(COLOR, location);
        headerColor = new AttrString(COLOR_HEADER, location);
        visualState = new AttrString(VISUAL_STATE, location);
        layoutLocked = new AttrBool(LAYOUT_LOCKED, location);
        members = new NamedListIr<Member>(MEMBERS, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Box children come first, then these five in this fixed order.
        return childrenWithSuper(super.getChildren(),
                color, headerColor, visualState, layoutLocked, members
                );
    }

    @Override
    public SortPriority getSortPriority() {
        return SortPriority.OTHER;
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptGroup(this);
    }
    
    public AttrString color() {
        return color;
    }

    public AttrString headerColor() {
        return headerColor;
    }

    public AttrString visualState() {
        return visualState;
    }

    public AttrBool layoutLocked() {
        return layoutLocked;
    }
    
    /**
     * The member takes the group's location rather than one of its own, and its name is set before
     * it joins the list.
     */
    public void addMember(String memberName) {
        Member member = new Member(getLocation());
        member.name().set(memberName);
        members.add(member);
    }
    
    /**
     * Does nothing when no member has that name; the name is wrapped with the group's location
     * only for the lookup.
     */
    public void removeMember(String memberName) {
        if (members.contains(LocatedString.wrap(memberName, getLocation())))
            members.removeItem(members.getByName(memberName));
    }
    
    public NamedListIr<Member> members() {
        return members;
    }
    
    /**
     * Represents a named member of a GroupIr
     */
    @ElementDescriptor(name = "member")
    public static class Member extends NamedIrObj {

        public Member(LocatedItem location) {
            super(location);
        }

        /**
         * Members dispatch to their own visitor method, separate from the group's acceptGroup.
         */
        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptGroupMember(this);
        }
        
    }

}
