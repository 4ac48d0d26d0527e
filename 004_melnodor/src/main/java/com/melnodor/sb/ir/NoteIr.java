package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A note on the SB Studio canvas.
 */
@ElementDescriptor(name="gui.note")
public class NoteIr extends BoxIr {

	/**
	 * Stored under the "gui:color" key.
	 */
	private static final Desc<String> COLOR        = new Desc<String>("gui:color");
	private static final ListDesc<NoteTarget> TARGETS = ListDesc.create(NoteTarget.class);

    private final AttrString color;
    /**
     * A named list, so targets can be found and removed by box name.
     */
    private final NamedListIr<NoteTarget> targets;
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptNote(this);
    }

	public NoteIr(LocatedItem itemWithSourcePosition) {
        super(itemWithSourcePosition);
        this.color   = new AttrString(COLOR, itemWithSourcePosition);
        this.targets = new NamedListIr<NoteTarget>(TARGETS, itemWithSourcePosition);
    }
	
    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), color, targets);
    }
    
	@Override
	public SortPriority getSortPriority() {
		return SortPriority.OTHER;
	}
    
    public NamedListIr<NoteTarget> targets() {
    	return targets;
    }
    
    public AttrString color() { return color; }
   
	/**
	 * Add a target to the note.  A target is the name of an box on 
	 * an underlying flow.
	 * @param targetName
	 * @return the target that was added to the list of targets, or null if
	 *   the target is already in the list
	 */
	public NoteTarget addTarget(String targetName) {
		// Duplicate names are rejected using a case-sensitive match, so "Box" and "box" can both
		// be added.
		if (!targets().contains(targetName)) {
			NoteTarget noteTarget = new NoteTarget(getLocation());
			// Set from a plain String, so the target's location comes from the note.
			noteTarget.name().set(targetName);
			targets().add(noteTarget);
			// Re-sorting after every add keeps targets in name order.
			targets().sort();
			return noteTarget;
		} else {
			return null;
		}
	}
	
	/**
	 * Remove a target from the list of note targets
	 * @param targetName the target name to remove
	 * @return the removed target, or null if the target was not found
	 */
	public NoteTarget removeTarget(String targetName) {
		// Returns null and changes nothing when no target has this name.
		return targets().remove(targetName);
	}

	/**
	 * The name of a box in the flow being annotated.
	 */
	@ElementDescriptor(name="note-target")
	public static class NoteTarget extends NamedIrObj {
		/**
		 * A target carries only its inherited name.
		 */
		public NoteTarget(LocatedItem location) {
			super(location);
		}

		@Override
		public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
			visitor.acceptNoteTarget(this);
		}
	}
}
