package com.melnodor.sb.unittest;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.AssertionFailedError;

/**
 * Checks the tuples dequeued from a {@link Dequeuer} against expected tuples or predicates,
 * failing with an assertion error on mismatches.
 */
public class Expecter {

    /**
     * getMessage is overridden so the failure shows the message exactly as ErrorBuilder wrote it,
     * without JUnit's appended expected/actual summary. The two strings still travel with the
     * failure.
     */
    private static class ComparisonFailure extends junit.framework.ComparisonFailure {
        private final String message;

        public ComparisonFailure(String message, String expected, String actual) {
            super(message, expected, actual);
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Interface to allow fuzzy matches on expected tuples.
     */
    public interface Predicate {
        /**
         * Checks if a tuple is expected.
         *
         * @param tuple tuple to test
         * @return <TT>true</TT> if the tuple is expected
         */
        public boolean isExpected(Tuple tuple) throws StreamBaseException;
    }

    /**
     * Base <TT>Predicate</TT> class to allow anonymous inner <TT>Predicate</TT> creation.
     */
    public abstract static class AbstractPredicate implements Predicate {
        @Override
        public abstract boolean isExpected(final Tuple tuple) throws StreamBaseException;
    }

    /** The maximum amount of time to wait for dequeues to return. */
    private long timeout = Dequeuer.DEFAULT_TIMEOUT;

    /** The timeout unit. */
    private TimeUnit timeUnit = Dequeuer.DEFAULT_TIMEOUT_UNIT;

    /**
     * Types of dequeueing that an Expecter supports.
     */
    public enum DequeueSetting {
        /** Unexpected tuples on the stream are ignored. */
        ALLOW_EXTRA_TUPLES,
        /** Unexpected tuples on the stream cause a failure. */
        DISALLOW_EXTRA_TUPLES
    }

    /**
     * Collect and format dequeue error messages.
     */
    private class ErrorBuilder {
        /**
         * One instance collects the outcome of a single expect call. missing holds predicates that
         * never matched, unexpected holds tuples that matched nothing, and found holds tuples that
         * did match.
         */
        private final DequeueSetting settings;
        private final boolean ordered;
        private final List<String> missing = new ArrayList<String>();
        private final List<String> unexpected = new ArrayList<String>();
        private final List<String> found = new ArrayList<String>();

        public ErrorBuilder(DequeueSetting settings, boolean ordered) {
            this.settings = settings;
            this.ordered = ordered;
        }

        private StringBuilder makeErrorHeader() {
            StringBuilder sb = new StringBuilder();
            sb.append("On ").append(stream.getStreamProperties().getPath());
            // Every expected entry ends up in exactly one of missing or found, so this is the
            // expected count. For example, 2 found and 1 missing gives "expecting 3 tuples".
            int numTuples = missing.size() + found.size();
            sb.append(" expecting ").append(numTuples);
            sb.append(" tuple").append(numTuples > 1 ? "s" : "");
            sb.append(ordered ? " in order" : " in any order");
            if(settings == DequeueSetting.ALLOW_EXTRA_TUPLES) {
                sb.append(" ignoring extra tuples");
            }
            // The timeout is shown in the unit it was set in, for example "within 3 seconds".
            sb.append(" within ").append(timeout).append(" ").append(timeUnit.toString().toLowerCase());
            sb.append(':');
            return sb;
        }

        private void addMissing(Predicate p) {
            missing.add(p.toString());
        }

        private void addFound(Tuple t) {
            found.add(comparator.formatForErrorMessage(t));
        }

        private void addUnexpected(Tuple t) {
            unexpected.add(comparator.formatForErrorMessage(t));
        }

        public boolean hasAnyError() {
            // Under ALLOW_EXTRA_TUPLES, unexpected tuples alone never fail the check. Only missing
            // entries do.
            if(settings == DequeueSetting.DISALLOW_EXTRA_TUPLES && !unexpected.isEmpty()) {
                return true;
            }
            return !missing.isEmpty();
        }

        private void throwError() {
            assert hasAnyError();
            StringBuilder header = makeErrorHeader();
            // With exactly one missing and one unexpected, the failure carries that single
            // expected/actual pair. Otherwise it carries newline-joined lists.
            if(missing.size() == 1 && unexpected.size() == 1) {
                header.append("\nExp: ").append(missing.get(0));
                header.append("\nGot: ").append(unexpected.get(0));
                throw new ComparisonFailure(header.toString(), missing.get(0), unexpected.get(0));
            }
            header.append("\nMissing tuples:\n");
            String missingStr = Util.join("\n", missing);
            header.append(missingStr);
            String unexpStr = Util.join("\n", unexpected);
            if(!unexpected.isEmpty()) {
                header.append("\nUnexpected tuples:\n");
                header.append(unexpStr);
            }
            if(!found.isEmpty()) {
                header.append("\nFound matching tuples:\n");
                header.append(Util.join("\n", found));
            }
            throw new ComparisonFailure(header.toString(), missingStr, unexpStr);
        }
    }

    /**
     * Sets the timeout that dequeues will wait for data to arrive.
     *
     * @param time duration to wait for data
     * @param unit the units in which <code>time</code> is expressed
     */
    public void setTimeout(long time, TimeUnit unit) {
        // Each expect call reads this once, when it computes its deadline, so a change takes
        // effect from the next call.
        timeout = time;
        timeUnit = unit;
    }

    /**
     * Gets the dequeue timeout.
     *
     * @param unit the desired units to return the timeout
     */
    public long getTimeout(TimeUnit unit) {
        // For example, the default of 3 SECONDS asked for in MILLISECONDS gives 3000.
        return unit.convert(timeout, timeUnit);
    }

    /**
     * Creates a new Expecter using the specified Dequeuer stream and the default comparator.
     *
     * @param stream the stream to dequeue
     * @see FieldBasedTupleComparator#DEFAULT_COMPARATOR
     */
    public Expecter(Dequeuer stream) {
        this(stream, FieldBasedTupleComparator.DEFAULT_COMPARATOR);
    }

    private final Dequeuer stream;
    private final TupleComparator comparator;

    /** Create an Expecter to use a specific Comparator. */
    public Expecter(Dequeuer stream, TupleComparator comparator) {
        this.stream = stream;
        this.comparator = comparator;
    }

    /** A wrapper Predicate for Tuples. */
    private class TuplePredicate implements Predicate {
        private final Tuple expected;

        public TuplePredicate(Tuple expected) {
            this.expected = expected;
        }

        @Override
        public boolean isExpected(Tuple t) throws StreamBaseException {
            // The expected tuple is always passed first and the dequeued tuple second.
            return comparator.compare(expected, t);
        }

        @Override
        public String toString() {
            return comparator.formatForErrorMessage(expected);
        }
    }

    /**
     * Expect a tuple and throw an assertion on mismatches.
     *
     * @param expected tuple to expect
     */
    public void expect(DequeueSetting mode, Tuple expected) throws StreamBaseException {
        expectPredicate(mode, new TuplePredicate(expected));
    }

    /**
     * Expect a tuple matching the predicate and throw an assertion on mismatches.
     *
     * @param p predicate the dequeued tuple must satisfy
     */
    public void expectPredicate(DequeueSetting mode, Predicate p) throws StreamBaseException {
        // The deadline is fixed once. Each dequeue then waits only for the time left (finish -
        // now), so the whole call is bounded by one timeout.
        long now = System.currentTimeMillis();
        final long finish = now + timeUnit.toMillis(timeout);
        ErrorBuilder err = new ErrorBuilder(mode, true);
        do {
            List<Tuple> actual = stream.dequeue(1, finish - now, TimeUnit.MILLISECONDS);
            // Fewer than one tuple means the wait ran out, so the predicate is reported missing.
            if(actual.size() != 1) {
                break;
            }
            if(p.isExpected(actual.get(0))) {
                return;
            } else {
                // Under DISALLOW_EXTRA_TUPLES the loop ends after this, so the first tuple must
                // match. Under ALLOW_EXTRA_TUPLES the mismatch is recorded and dequeuing goes on
                // until the deadline.
                err.addUnexpected(actual.get(0));
            }
            now = System.currentTimeMillis();
        } while (mode == DequeueSetting.ALLOW_EXTRA_TUPLES && now <= finish);
        // This is reached only on failure, so the builder always has a missing entry and
        // throwError always throws.
        err.addMissing(p);
        err.throwError();
    }


    /**
     * Expect a tuple and throw an assertion on mismatches.
     * 
     * @param tuple tuple to expect
     */
    public void expect(Tuple tuple) throws StreamBaseException {
        expect(DequeueSetting.DISALLOW_EXTRA_TUPLES, tuple);
    }

    private List<Predicate> wrapTuplesInPredicates(List<Tuple> tuples) {
        List<Predicate> ret = new ArrayList<Predicate>();
        for (Tuple t : tuples) {
            // The order of the predicates follows the order of the tuples. The ordered checks
            // depend on this.
            ret.add(new TuplePredicate(t));
        }
        return ret;
    }

    /**
     * Expect a group of tuples on a stream in order.
     */
    public void expect(DequeueSetting mode, List<Tuple> expected) throws StreamBaseException {
        expectPredicate(mode, wrapTuplesInPredicates(expected));
    }

    /**
     * Expect a group of tuples matching the predicates on a stream in order.
     */
    public void expectPredicate(DequeueSetting mode, List<Predicate> expected) throws StreamBaseException {
        long now = System.currentTimeMillis();
        final long finish = now + timeUnit.toMillis(timeout);
        ErrorBuilder err = new ErrorBuilder(mode, true);
        int index = 0;
        do {
            // Only the still-unmatched count is requested. index stays inside expected only while
            // dequeue returns no more tuples than asked for.
            List<Tuple> actual = stream.dequeue(expected.size() - index, finish - now, TimeUnit.MILLISECONDS);
            for (Tuple a : actual) {
                Predicate p = expected.get(index);
                boolean isExpected = p.isExpected(a);
                if(isExpected) {
                    err.addFound(a);
                    index++;
                } else {
                    if(mode == DequeueSetting.DISALLOW_EXTRA_TUPLES) {
                        err.addUnexpected(a);
                        err.addMissing(p);
                        index++;
                    } else {
                        // Under ALLOW_EXTRA_TUPLES index does not move, so the same predicate is
                        // tried against the next tuple.
                        err.addUnexpected(a);
                    }
                }
            }
            now = System.currentTimeMillis();
        } while (index < expected.size() && mode == DequeueSetting.ALLOW_EXTRA_TUPLES && now <= finish);
        // Predicates still unreached when dequeuing stops count as missing.
        for(; index < expected.size(); ++index) {
            Predicate p = expected.get(index);
            err.addMissing(p);
        }
        if(err.hasAnyError()) {
            err.throwError();
        }
    }

    /**
     * Expect a group of tuples on a stream in order.
     */
    public void expect(List<Tuple> expected) throws StreamBaseException {
        expect(DequeueSetting.DISALLOW_EXTRA_TUPLES, expected);
    }

    /**
     * Dequeues a group of tuples on the stream in order, throwing an assertion on mismatches.
     */
    public void expect(DequeueSetting mode, Tuple... tuples) throws StreamBaseException {
        expect(mode, Arrays.asList(tuples));
    }

    /**
     * Expects a group of tuples on the stream in order, disallowing extra tuples.
     */
    public void expect(Tuple... tuples) throws StreamBaseException {
        expect(DequeueSetting.DISALLOW_EXTRA_TUPLES, tuples);
    }

    /**
     * Expects an object to be turned into a Tuple that will be received on the stream.
     * 
     * @param mode the dequeue setting
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the object to be converted into tuples, and then expected on the stream.
     */
    public <T> void expect(DequeueSetting mode, TupleMaker<T> tupleMaker,
                           T t) throws StreamBaseException {
        // The tuple is built against the schema of the dequeued stream, so the maker must produce
        // that schema's fields.
        Tuple tuple = tupleMaker.createTuple(stream.getSchema(), t);
        expect(mode, tuple);
    }

    /**
     * Expects an object to be turned into a Tuple that will be received on the stream.
     * 
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the object to be converted into tuples, and then expected on the stream.
     */
    public <T> void expect(TupleMaker<T> tupleMaker, T t) throws StreamBaseException {
        expect(DequeueSetting.DISALLOW_EXTRA_TUPLES, tupleMaker, t);
    }


    /**
     * Expects objects to be converted to tuples that will be received on the stream.
     * 
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expect(DequeueSetting mode, TupleMaker<T> tupleMaker,
                           T... t) throws StreamBaseException {
        List<Tuple> tuples = tupleMaker.createTuples(stream.getSchema(), t);
        expect(mode, tuples);
    }

    /**
     * Dequeues objects that will be converted into tuples and are expected to be received on the
     * stream.
     * 
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expect(TupleMaker<T> tupleMaker, T... t) throws StreamBaseException {
        expect(DequeueSetting.DISALLOW_EXTRA_TUPLES, tupleMaker, t);
    }


    /**
     * Dequeues objects that will be converted into tuples and are expected to be received on the
     * stream.
     * 
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expect(DequeueSetting mode, TupleMaker<T> tupleMaker,
                           List<T> t) throws StreamBaseException {
        List<Tuple> tuples = tupleMaker.createTuples(stream.getSchema(), t);
        expect(mode, tuples);
    }

    /**
     * Dequeues objects that will be converted into tuples and are expected to be received on the
     * stream.
     * 
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expect(TupleMaker<T> tupleMaker, List<T> t) throws StreamBaseException {
        expect(DequeueSetting.DISALLOW_EXTRA_TUPLES, tupleMaker, t);
    }


    /**
     * Dequeues a group of tuples on the stream, ignoring order.
     */
    public void expectUnordered(DequeueSetting mode, List<Tuple> expected) throws StreamBaseException {
        expectUnorderedPredicate(mode, wrapTuplesInPredicates(expected));
    }

    /**
     * Dequeues a group of tuples matching the predicates on the stream, ignoring order.
     */
    public void expectUnorderedPredicate(DequeueSetting mode, List<Predicate> expected) throws StreamBaseException {
        long now = System.currentTimeMillis();
        final long finish = now + timeUnit.toMillis(timeout);
        ErrorBuilder err = new ErrorBuilder(mode, false);
        // Working on an array copy leaves the caller's list untouched. A matched slot is set to
        // null, so each predicate can match at most one tuple.
        Predicate[] exp = expected.toArray(new Predicate[expected.size()]);
        int remaining = exp.length;
        do {
            List<Tuple> actual = stream.dequeue(remaining, finish - now, TimeUnit.MILLISECONDS);
            actualLoop:
            for(Tuple a : actual) {
                // The first still-open predicate in list order that accepts the tuple claims it.
                // Expecting [A,A] and getting [A,A,A] finds two, and the third is unexpected.
                for (int i = 0; i < exp.length; ++i) {
                    Predicate p = exp[i];
                    if (p != null && p.isExpected(a)) {
                        err.addFound(a);
                        exp[i] = null;
                        remaining--;
                        continue actualLoop;
                    }
                }
                // This is reached only when no open predicate accepted the tuple.
                err.addUnexpected(a);
            }
            now = System.currentTimeMillis();
        } while (remaining > 0 && mode == DequeueSetting.ALLOW_EXTRA_TUPLES && now <= finish);
        for(Predicate p : exp) {
            if(p != null) {
                err.addMissing(p);
            }
        }
        if(err.hasAnyError()) {
            err.throwError();
        }
    }

    /**
     * Dequeues a group of tuples on the stream, ignoring order.
     */
    public void expectUnordered(List<Tuple> expected) throws StreamBaseException {
        expectUnordered(DequeueSetting.DISALLOW_EXTRA_TUPLES, expected);
    }

    /**
     * Dequeues a group of tuples on the stream, ignoring order, using the given dequeue setting.
     */
    public void expectUnordered(DequeueSetting mode, Tuple... expected) throws StreamBaseException {
        expectUnordered(mode, Arrays.asList(expected));
    }

    /**
     * Dequeues a group of tuples on the stream, ignoring order.
     */
    public void expectUnordered(Tuple... expected) throws StreamBaseException {
        expectUnordered(DequeueSetting.DISALLOW_EXTRA_TUPLES, expected);
    }


    /**
     * Expect objects turned into tuples on a stream, ignoring order in case the StreamBase engine
     * interleaves non-deterministically, using the given dequeue setting.
     * 
     * @param mode the dequeue setting
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expectUnordered(DequeueSetting mode, TupleMaker<T> tupleMaker,
                                    T... t) throws StreamBaseException {
        List<Tuple> tuples = tupleMaker.createTuples(stream.getSchema(), t);
        expectUnordered(mode, tuples);
    }

    /**
     * Expect objects turned into tuples on a stream, ignoring order in case the StreamBase engine
     * interleaves non-deterministically.
     * 
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expectUnordered(TupleMaker<T> tupleMaker, T... t) throws StreamBaseException {
        expectUnordered(DequeueSetting.DISALLOW_EXTRA_TUPLES, tupleMaker, t);
    }


    /**
     * Expect objects turned into tuples on a stream, ignoring order in case the StreamBase engine
     * interleaves non-deterministically, using the given dequeue setting.
     * 
     * @param mode the dequeue setting
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expectUnordered(DequeueSetting mode, TupleMaker<T> tupleMaker,
                                    List<T> t) throws StreamBaseException {
        List<Tuple> tuples = tupleMaker.createTuples(stream.getSchema(), t);
        expectUnordered(mode, tuples);
    }

    /**
     * Expect objects turned into tuples on a stream, ignoring order in case the StreamBase engine
     * interleaves non-deterministically.
     * 
     * @param <T> the object "type" that the <code>tupleMaker</code> will convert into tuple(s).
     * @param tupleMaker defines how input arguments (since objects might not be tuples) will be
     *        turned into tuples
     * @param t the objects to be converted into tuples, and then expected on the stream.
     */
    public <T> void expectUnordered(TupleMaker<T> tupleMaker, List<T> t) throws StreamBaseException {
        expectUnordered(DequeueSetting.DISALLOW_EXTRA_TUPLES, tupleMaker, t);
    }

    /**
     * Tests that no tuples arrive on this stream. The test waits timeout {@link TimeUnit units} for
     * a tuple to arrive before failing the test.
     */
    public void expectNothing(long time, TimeUnit units) throws StreamBaseException {
        // This is checked only when assertions are enabled. A negative time is otherwise passed on
        // to dequeue.
        assert time >= 0;
        // drain the stream to ensure we don't pick up any events that are
        // still going through the system
        stream.drain();

        // now try to dequeue one (ideally none) without waiting if no tuple
        // is expected
        List<Tuple> tuples = stream.dequeue(1, time, units);

        // With time 0 this second drain-and-check pass is skipped, so only the single immediate
        // dequeue is checked.
        if((tuples.size() == 0) && time > 0) {
            stream.drain();
            // we didn't expect to see tuples between sending the initial
            // event and sending the drain event, but let's do a double check
            // that we didn't also *not* receive any tuples before we started
            // draining
            tuples = stream.dequeue(-1, 0, TimeUnit.MILLISECONDS);
        }

        if(tuples.size() > 0) {
            // The failure lists every tuple that arrived, joined with ";".
            throw new AssertionFailedError(Msg.format("Expected no tuples on stream {0} but got: {1}",
                                                      stream.getStreamProperties().getPath(),
                                                      Util.join(";", tuples)));
        }
    }

    /**
     * This waits no time at all: it drains, then fails if any tuple is already available.
     */
    public void expectNothing() throws StreamBaseException {
        expectNothing(0, TimeUnit.MILLISECONDS);
    }
}
