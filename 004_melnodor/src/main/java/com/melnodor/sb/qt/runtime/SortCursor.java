package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.collections.RangeTreeMultiSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This class is used to materialize/sort/cache the result of running a query.
 * For each unique opened cursor on a table with a sorted query, a
 * SortCursor will mediate access to the individual rows.
 */
public class SortCursor extends ChainingCursor
{
    /**
     * Rows are held ordered by the comparator given to the constructor; the set is filled once, by
     * fetchAll, on the first next() or materialize after a reset.
     */
    private final RangeTreeMultiSet results;
    private ArrayList<DataClassBase> materializedResults;
    private Iterator<DataClassBase> iter;
    // This is the slot that we will delete from if deleteCurrent is called
    private DataClassBase current = null;
    private EvalException materializedException;

    /** Creates a SortCursor instance from a RuntimeCursor and a Comparator. This
     * class assumes the underlying cursors compared using the defined comparator
     * will produce a unique sequence of rows (cannot return tuples that are
     * different but compare the same way).
     */
    public SortCursor(RuntimeCursor rc, Comparator<?> comp)
    {
        super(rc);
        this.results = new RangeTreeMultiSet(comp);
        this.iter = null;
    }

    @Override
    public void deleteCurrent() throws EvalException
    {
        // deleteCurrent before any next() acts on the first row, which also drains and sorts the
        // child.
        if (current == null)
            next();

        assert iter != null :
                "expected to have non-null iterator but got null";

        if (current != null)
        {
            // Removes from whichever collection iter was built over (the sorted set, or the list
            // after materializeImpl) before deleting the row from the table.
            iter.remove();
            deleteByKeyFromTable(current, QueryScope.CLUSTER_WIDE);
        }
        else
        {
            throw new EvalException("There is no element to remove");
        }
    }

    @Override
    public void reset() throws EvalException
    {
        super.reset();
        // Dropping the sorted rows and the iterator makes the next call to next() read the child
        // again from the start.
        results.clear();
        iter = null;
        current = null;
        materializedException = null;
    }

    @Override
    public DataClassBase next() throws EvalException
    {
        if (iter == null)
        {
            // Sorting needs every row, so the first call drains the whole child cursor before
            // returning anything.
            fetchAll();
            assert iter != null;
        }
        if (iter.hasNext())
        {
            // Remembered so that deleteCurrent removes the row most recently returned.
            return current =  iter.next();
        }
        else if (materializedException != null)
            throw materializedException;
        else
            return null;
    }

    private void fetchAll()
    {
        try
        {
            // When the child reports transient results, each row is cloned before being kept in
            // the sorted set.
            boolean transRes = hasTransientResults();
            try
            {
                DataClassBase v = super.next();
                for (; v != null; v = super.next())
                {
                    results.add(transRes ? v.clone_2() : v);
                }
            }
            catch (EvalException ee)
            {
                // Stops the drain; rows already read are still sorted and returned ahead of the
                // exception.
                this.materializedException = ee;
            }
            // Built even after a failure, so next() always has an iterator once fetchAll has run.
            this.iter = results.iterator();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean materializeImpl()
    {
        super.materializeImpl();
        // Only the first call copies rows; later calls return at once.
        if (materializedResults != null)
            return true;
        materializedResults = new ArrayList<DataClassBase>();
        if (iter == null)
            fetchAll();
        try
        {
            boolean transRes = hasTransientResults();
            // Copies only the rows not yet returned; rows already read through next() are not
            // kept.
            while (iter.hasNext())
            {
                DataClassBase v = iter.next();
                // Transient rows were already cloned in fetchAll, so only rows that are not
                // transient are copied here.
                materializedResults.add(!transRes ? v.clone_2() : v);
            }
            // From here on next() and deleteCurrent work on the copied list, not the sorted set.
            iter = materializedResults.iterator();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
        return true;
    }
}
