package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An Ir representing the layout information of a Node (Box). The layout information
 * includes the location, the size (width, height) and
 * a set of bend point lists.
 */
public class BoxLayoutIr extends BaseIr {

    /**
     * A 60x60 box at the origin with no bend lists is what hasBounds() treats as "no layout data",
     * so changing these defaults changes that test.
     */
    public static final int DEFAULT_WIDTH = 60;
    public static final int DEFAULT_HEIGHT = 60;

    /**
     * A simple representation of a point in 2-D space.
     */
    public static final class Point {
        /**
         * Fields are public and mutable, so cloneBends() copies each Point rather than sharing it
         * with the source.
         */
        public int x;
        public int y;

        public Point(final int x, final int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Copy Ctor.
         *
         * @param src   The Point to copy into this instance.
         */
        private Point(final Point src) {
            // Used by cloneBends() to give each clone its own Point objects.
            this(src.x, src.y);
        }

        @Override
        public String toString() {
            return "Point [x=" + x + ", y=" + y + "]";
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof Point) {
                final Point rhs = (Point)other;
                return x == rhs.x && y == rhs.y;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return x * 31 + y;
        }
    }

    /**
     * A simple representation of a rectangle.
     */
    public static final class Rectangle {
        public int x;
        public int y;
        public int width;
        public int height;

        public Rectangle(final int x, final int y, final int width, final int height) {
            setBounds(x, y, width, height);
        }

        /**
         * Copy Ctor.
         *
         * @param src   The Rectangle to copy into this instance.
         */
        public Rectangle(final Rectangle src) {
            this(src.x, src.y, src.width, src.height);
        }

        private void setBounds(final int newX, final int newY, final int newWidth, final int newHeight) {
            x = newX;
            y = newY;
            width = newWidth;
            height = newHeight;
        }

        public void setBounds(final Rectangle rect) {
            setBounds(rect.x, rect.y, rect.width, rect.height);
        }

        public void setSize(final int newWidth, final int newHeight) {
            width = newWidth;
            height = newHeight;
        }

        public void setLocation(final int newX, final int newY) {
            x = newX;
            y = newY;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        /**
         * Computed in double, so odd sizes keep the half: x=10, width=5 gives 12.5.
         */
        public double getCenterX() {
            return getWidth() / 2 + getX();
        }

        public double getCenterY() {
            return getHeight() / 2 + getY();
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof Rectangle) {
                final Rectangle rhs = (Rectangle)other;
                return x == rhs.x && y == rhs.y && width == rhs.width && height == rhs.height;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return ((x * 31 + y) * 31 + width) * 31 + height;
        }
    }

    /**
     * Starts at the default size, so hasBounds() is false until something changes it.
     */
    private final Rectangle rect = new Rectangle(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    /**
     * One entry per bend list, addressed by index through setBends/getBends.
     */
    private final List<List<Point>> bendLists = new ArrayList<List<Point>>(1);

    public BoxLayoutIr(final LocatedItem location) {
        super(location);
    }

    /**
     * Ctor used by deep copy.
     */
    private BoxLayoutIr(final LocatedItem location, final Rectangle rect, final List<List<Point>> bends) {
        super(location);
        this.rect.setBounds(rect);
        // The given inner lists are added by reference, so callers pass a fresh cloneBends()
        // result.
        this.bendLists.addAll(bends);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public BoxLayoutIr clone(final LocatedItem location) throws CloneNotSupportedException {
        return new BoxLayoutIr(location, rect, cloneBends());
    }

    /**
     * A Deep clone of the bend lists into a new instance.
     * Provided to support both deep copy and simple setter methods.
     */
    private List<List<Point>> cloneBends() {
        // Null entries are kept as null, so each list keeps its index: [A, null, B] becomes [A',
        // null, B'].
        final List<List<Point>> cloneBendLists = new ArrayList<List<Point>>(bendLists.size());
        for (final List<Point> bendList : bendLists) {
            if (bendList != null) {
                final List<Point> cloneBendList = new ArrayList<Point>(bendList.size());
                cloneBendLists.add(cloneBendList);
                for (final Point point : bendList) {
                    cloneBendList.add(new Point(point));
                }
            } else {
                cloneBendLists.add(null);
            }
        }

        return cloneBendLists;
    }

    @Override
    protected void setImpl(final IrObj other, final LocatedItem location, final DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        final BoxLayoutIr rhs = (BoxLayoutIr)other;
        // Bounds and deep-cloned bends are copied whatever deepOrShallow says. The cast throws
        // ClassCastException if other is not a BoxLayoutIr.
        setBounds(rhs.getX(), rhs.getY(), rhs.getWidth(), rhs.getHeight());
        setBendLists(rhs.cloneBends());
    }

    @Override
    public <T extends Exception> void visit(final IrVisitor<T> visitor) throws T {
        visitor.acceptBoxLayout(this);
    }

    @Override
    public String toString() {
        return rect.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof BoxLayoutIr) {
            final BoxLayoutIr rhs = (BoxLayoutIr)other;
            return rect.equals(rhs.rect) && bendLists.equals(rhs.bendLists);
        }
        return false;
    }

    public void setBounds(final int x, final int y, final int width, final int height) {
        rect.setBounds(x, y, width, height);
    }

    public int getX() {
        return rect.x;
    }

    public int getY() {
        return rect.y;
    }

    public int getWidth() {
        return rect.width;
    }

    public int getHeight() {
        return rect.height;
    }

    public void setSize(final int width, final int height) {
        rect.setSize(width, height);
    }

    public void setX(final int x) {
        rect.x = x;
    }

    public void setY(final int y) {
        rect.y = y;
    }

    public void setWidth(final int width) {
        rect.width = width;
    }

    public void setHeight(final int height) {
        rect.height = height;
    }

    /**
     * Get the current rectangle. Note: This value is not a copy.
     */
    public Rectangle getBounds() {
        // Changes made to the returned Rectangle change this layout directly.
        return rect;
    }

    /**
     * Any non-zero origin, any non-default size, or any bend list counts as data.
     */
    public boolean hasBounds() {
        // if these are all default, then assume we don't have any data
        return rect.x != 0 || rect.y != 0 || rect.height != DEFAULT_HEIGHT || rect.width != DEFAULT_WIDTH || !bendLists.isEmpty();
    }

    /**
     * @param bendLists The new bends, cannot be null.
     */
    public void setBendLists(final List<List<Point>> bendLists) {
        // The list is cleared first, so passing getBendLists() itself leaves it empty. setImpl
        // passes a fresh clone instead.
        this.bendLists.clear();
        this.bendLists.addAll(bendLists);
    }

    /**
     * Set the point list at an index, padding with empty lists as needed.
     *
     * @param index The index to store the bends into.
     */
    public void setBends(final int index, final List<Point> bends) {
        // Pads the gap: on an empty layout, setBends(2, b) gives [[], [], b]. The padding lists
        // are immutable Collections.emptyList() values.
        while (bendLists.size() <= index) {
            bendLists.add(Collections.<Point>emptyList());
        }
        bendLists.set(index, bends);
    }

    /**
     * @param index     The index of the bend list to return.
     * @return The bends for the index, empty list if not found.
     */
    public List<Point> getBends(final int index) {
        // Negative or out-of-range indexes and null entries all give an immutable empty list.
        if (index >= 0 && index < bendLists.size()) {
            final List<Point> ret = bendLists.get(index);
            if (ret != null) {
                return ret;
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return The bend lists. Will not return null.
     */
    public List<List<Point>> getBendLists() {
        // This is the live list; changes to it change this layout.
        return bendLists;
    }

    public void clear() {
        // Resets to a 0x0 rectangle at the origin, not to the default 60x60 size.
        rect.x = 0;
        rect.y=0;
        rect.height = 0;
        rect.width = 0;
        bendLists.clear();
    }

    /**
     * Format of the bend string is x1,y1;x2,y2;...
     */
    public String serializeBendString(final List<Point> bends) {
        // [(1,2),(3,4)] becomes "1,2;3,4"; null or an empty list gives "".
        final StringBuilder out = new StringBuilder();
        boolean first = true;
        if (bends != null) {
            for (final Point bend : bends) {
                if(first) { first = false; }
                else out.append(';');
                out.append(bend.x).append(',').append(bend.y);
            }
        }
        return out.toString();
    }

    public List<Point> parseBendString(final String bendString) {
        if(Util.isEmpty(bendString)){
            // The returned list is immutable; parsed results are a mutable ArrayList.
            return Collections.emptyList();
        }
        // split drops trailing empty parts, so "1,2;" gives one point. An empty middle part, as in
        // "1,2;;3,4", fails the length check and is skipped with a warning.
        final String[] bendArray = bendString.split(";");
        final List<Point> ret = new ArrayList<Point>(bendArray.length);
        for(final String bend: bendArray) {
            final String[] xy = bend.split(",");
            if (xy.length != 2) {
                Msg.warn("Invalid bend component " +  bend);
            }
            else {
                try {
                    // Values are parsed as double and truncated toward zero: "1.7,-2.9" becomes
                    // (1,-2). Malformed parts are warned about and skipped, never thrown.
                    final Double x = Double.parseDouble(xy[0]);
                    final Double y = Double.parseDouble(xy[1]);
                    ret.add(new Point(x.intValue(), y.intValue()));
                }
                catch (NumberFormatException e) {
                    Msg.warn("Invalid bend component " +  bend);
                }
            }
        }
        return ret;
    }
}
