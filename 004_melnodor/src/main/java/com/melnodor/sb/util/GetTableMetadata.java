/*
 * Reports approximate memory use of tables on a node. execute builds the table list from "--all",
 * a regex= list of patterns, or a comma-separated list of paths. For each table, getOneTable locks
 * its module, runs the predicate query and feeds every row to a ReadTableRowConsumer that
 * estimates bytes per row, counting string character arrays it has already seen as shared. One
 * formatted line per table and a final totals line are appended to the list that getResults
 * returns. When shareTables is set, one identity map spans all tables, so an array shared across
 * tables is counted once.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTableMetadata {
    private StreamBaseNode node;
    private String tableString;
    private String predicate;
    /**
     * Null unless sharing is requested; getOneTable then gives each table a fresh map.
     */
    private IdentityHashMap<char[], String> sharedTableStringIdentity = null;
    /**
     * Lines appended by execute, one per table or failed table, followed by the totals line.
     */
    private List <String> result = new ArrayList<String>();
    private int sharedStringsTotal = 0;
    private long sharedBytesTotal = 0L;
    private long serverBytesTotal = 0L;
    private int emptyTables = 0;
    
    private final static Logger logger = LoggerFactory.getLogger(GetTableMetadata.class);

    private static final String REGX_NAME = "regex="; //NON-NLS-1

    /**
     * Fixed byte count added per String object in the estimate, on top of its character array.
     */
    private static final int STRING_OBJECT_SIZE = 24;
    
    public GetTableMetadata(StreamBaseNode node, String tableString, String predicate, boolean shareTables) throws Exception
    {
        this.node = node;
        this.tableString = tableString;
        this.predicate = predicate;
        if (shareTables) {
            sharedTableStringIdentity = new IdentityHashMap<char[], String>();
        }
    }
    
    public void execute() throws Exception {
        String [] tables = null;
        // "--all" is matched without regard to case and lists every concrete table, with the same
        // listEntities arguments as the regex branch.
        if ("--all".equalsIgnoreCase(tableString))     //NON-NLS-1
        {
            String[] paths = this.node.listEntities("default", 
            		EntityType.TABLE_CONCRETE.toString(), 7, CaptureTransformStrategy.FLATTEN);           
            tables = paths;
        }
        else
        {            
            // For example "regex=orders.*,trades" compiles two patterns, and each listed table
            // path that fully matches either one is kept.
            if (tableString.startsWith(REGX_NAME))
            {
                // regex=value1,value2,value3
                String patterns = tableString.substring(REGX_NAME.length()); // NON-NLS
                String [] regList =  Util.split(",", patterns).toArray(new String[0]); //NON-NLS-1
                Pattern [] regex = new Pattern[regList.length];
                for (int i=0;i < regList.length; i++)
                {
                    regex[i] = Pattern.compile(regList[i]);
                }
                String[] paths = this.node.listEntities("default",
                		EntityType.TABLE_CONCRETE.toString(), 7,
                		CaptureTransformStrategy.FLATTEN);
                List<String> matchedTables = new ArrayList<String>();
                for (String t : paths) {
                    for (int i=0; i < regex.length; i++) {
                        // matches requires the whole path to match, and break stops at the first
                        // hit, so a path matching several patterns is added once.
                        if (regex[i].matcher(t).matches()) {
                            matchedTables.add(t);
                            break;
                        }
                    }
                }
                tables = matchedTables.toArray(new String[0]);
            }
            else 
                tables = Util.split(",", tableString).toArray(new String[0]); //NON-NLS-1
        }
        
        // A failing table is logged and recorded as a problem line, and the loop moves on to the
        // next table.
        for (int i=0; i < tables.length; i++)
        {
            try
            {
                getOneTable(tables[i]);
            }
            catch (Exception e)
            {
                logger.debug("GetTableMetadata", e);
                result.add(Msg.format("Problem with table \"{0}\": {1}",tables[i],e.getMessage()));
            }
        }
        // Total table data adds the shared character-array bytes back onto the memory figure,
        // which counts each shared array once.
        String out = Msg.format("Total table memory usage approximately {0} bytes, total table data {1} bytes. {2} empty tables.",serverBytesTotal, 
                serverBytesTotal + sharedBytesTotal, emptyTables);
        logger.debug(out);
        result.add(out);
    }
    
    private void getOneTable(String tablePath) throws Exception
    {
        Path path = new Path(tablePath);                
        String tableName = path.getLastComponent();
        Module mod;
        Path modulePath = path.getAllButLastComponent();
        // A path with a single component names a table in the "default" module.
        if (modulePath.getNumComponents() < 1) {
            mod = node.getContainerManager().getModule(new Path("default"));    // NON-NLS-1
        } else {
            mod = node.getContainerManager().getModule(modulePath);
        }
        // this lock is held for the length of time it takes to scan thru this
        // table - which could be a long time for a large table.
        Lock l = mod.getParallelRoot().getLock();
        Integer fieldCount;
        ReadTableRowConsumer consumer;
        // The lock is taken before looking up the table and held through the whole query, so other
        // work under the same parallel root waits while a large table is scanned.
        l.lock();
        try {
            RuntimeTable table = mod.getTable(tableName, CaptureTransformStrategy.FLATTEN);
            if (table == null) {
                throw new StreamBaseException(Msg.format("No such table {0}",  //NON-NLS-1
                        Util.quote(tableName)));
            }
            fieldCount = table.getVisibleSchema().getFieldCount();
            // Without sharing, each table gets a fresh identity map, so shared strings are only
            // detected within that table.
            consumer = new ReadTableRowConsumer(table.getVisibleSchema(), (sharedTableStringIdentity != null ? sharedTableStringIdentity : new IdentityHashMap<char[], String>()));
            // The predicate is prepared against an empty argument schema, so the argument tuple
            // created next carries no values.
            PreparedQuery pq = new PreparedQueryFactory(table).prepare(predicate, SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.LOCAL_NODE);                   
            CompiledTuple t = pq.createArgumentTuple();
            pq.execute(t, consumer);
        } finally {
            // Unlocked in finally so a missing table or a failing query still releases the lock.
            l.unlock();
        }
        
        // A table counts as empty when its estimated total bytes are zero, as when the predicate
        // returned no rows.
        if (consumer.getTotalByes() == 0L) {
            emptyTables += 1;
        }
        sharedStringsTotal += consumer.getSharedStringCount();
        sharedBytesTotal += consumer.getSharedByes();
        serverBytesTotal += consumer.getTotalByes();
        String out = Msg.format("\"{0}\", FieldCount={1,number,#}, RowCount={2,number,#}, ApproximateBytes={3,number,#}, SharedStrings={4,number,#}, SharedBytes={5,number,#}, RowMin={6,number,#}, RowMax={7,number,#}, RowAvg={8,number,#}", //NON-NLS-1
                tablePath, 
                fieldCount, 
                consumer.getCount(),
                consumer.getTotalByes(),
                consumer.getSharedStringCount(),
                consumer.getSharedByes(),
                consumer.getMin(), 
                consumer.getMax(), 
                consumer.getAve());
        logger.debug(out);
        result.add(out);
    }
    
    /**
     * @return a collection of strings containing the results of running the function
     * @throws Exception
     */
    public List<String> getResults() throws Exception
    {
        // Each call runs execute and returns this instance's own list, the one execute appends to.
        execute();
        return result;
    }
    
    /**
     * Reads each row returned by the query and accumulates its size and the row count.
     */
    public static class ReadTableRowConsumer implements RowConsumer
    {
        /**
         * Statistics accumulated across all rows; min starts at Integer.MAX_VALUE so the first row
         * always replaces it.
         */
        private int count = 0;
        private int max = 0;
        private int min = Integer.MAX_VALUE;
        private long tableTotalBytes = 0L;
        private int sharedStrings = 0;
        private long sharedBytes = 0L;
        /**
         * Running adjustment for the current row, reset at the start of each consume and changed
         * by getStringAdjustment.
         */
        private int rowAdjustment;
        private final int fieldCount;
        private final Schema.Field[] fieldTypes;
        private final IdentityHashMap<char[], String> sharedTableStringIdentity;
        private final Field[] stringObjectfields;
        
        public ReadTableRowConsumer(Schema schema, IdentityHashMap<char[], String> sharedTableStringIdentity)
        {
            fieldCount = schema.getFieldCount();
            fieldTypes = schema.getFields();
            this.sharedTableStringIdentity = sharedTableStringIdentity;
            // Takes the first field that String declares and makes it accessible;
            // getStringAdjustment reads it as the string's character array.
            stringObjectfields = new String().getClass().getDeclaredFields();
            stringObjectfields[0].setAccessible(true);
        }

        /**
         * Each row starts from getTupleLength and is adjusted for its string, list and tuple
         * fields. Min and max use the reporting adjustment, which counts every string in full,
         * while the table total uses rowAdjustment, which leaves out character arrays already
         * seen.
         */
        public void consume(Tuple row) throws StreamBaseException
        {
            count += 1;
            int s = row.getTupleLength();
            rowAdjustment=0;
            int reportingAdjustment = 0;
            for (int i=0;i<fieldCount;i++) {
                if (fieldTypes[i].getDataType() == DataType.STRING) {
                    reportingAdjustment +=getStringAdjustment(row.getField(i));
                } else
                    if (fieldTypes[i].getDataType() == DataType.LIST) {
                        reportingAdjustment +=getListAdjustment(row.getField(i));
                    } else
                        if (fieldTypes[i].getDataType() == DataType.TUPLE) {
                            reportingAdjustment +=getTupleAdjustment(row.getField(i));
                        }
            }
            if (s + reportingAdjustment > max) max = s + reportingAdjustment;
            if (s + reportingAdjustment < min) min = s + reportingAdjustment;
            tableTotalBytes += s + rowAdjustment;
        }
        
        /**
         * Replaces the string's length rounded by roundToWord with a String object size plus a
         * character-array size of 12 bytes plus 2 per char, rounded by roundToLong; a 5-char
         * string gives 12 + 10 = 22 before rounding. The returned amount always includes the
         * array, but rowAdjustment adds it only the first time that exact array object is seen.
         */
        private int getStringAdjustment(Object o) {           
            if (o == null) return 0;
            String s = (String)o;
            Object charObject = null;
            try {
                charObject = stringObjectfields[0].get(s);
            } catch(Exception e) {
                logger.debug("GetTableMetadata", e);
            }
            char [] valueArray = (char [])charObject;
            rowAdjustment -= BitOps.roundToWord(s.length());
            int reportingAdjustment = BitOps.roundToWord(s.length()) * -1;

            rowAdjustment += STRING_OBJECT_SIZE;
            reportingAdjustment += STRING_OBJECT_SIZE;
            // java memory overhead for char [] is 12 bytes and word aligned + 2 bytes per element
            int charObjectSize = BitOps.roundToLong(12+(valueArray!=null?valueArray.length*2:s.length()*2));
            reportingAdjustment += charObjectSize;
            // A null array is never counted as shared.
            if (valueArray != null 
                    && sharedTableStringIdentity.containsKey(valueArray)) {
                sharedStrings += 1;
                sharedBytes += charObjectSize;
            } else {
                // Records the array by identity so later strings backed by the same array object
                // count as shared.
                sharedTableStringIdentity.put(valueArray, null);
                rowAdjustment += charObjectSize;
            }
            return reportingAdjustment;
        }
        
        /**
         * Walks the list's elements, recursing into strings, tuples and nested lists; other
         * element types add nothing.
         */
        private int getListAdjustment(Object o) {
            if (o == null) return 0;
            List l = (List) o;
            int reportingAdjustment = 0;
            for(Object  obj : l) {
                if (obj instanceof String) {
                    reportingAdjustment += getStringAdjustment(obj);
                } else
                    if (obj instanceof Tuple) {
                        reportingAdjustment += getTupleAdjustment(obj);
                    } else
                        if (obj instanceof List) {
                            reportingAdjustment += getListAdjustment(obj);
                        } 
            }
            return reportingAdjustment;
        }
        
        /**
         * Uses each nested tuple's own schema, so tuples and lists nested to any depth are
         * covered.
         */
        private int getTupleAdjustment(Object o) {
            if (o == null) return 0;
            Tuple t = (Tuple)o;
            int reportingAdjustment = 0;
            for(Schema.Field f : t.getSchema().getFields()) {
                if (f.getDataType() == DataType.STRING) {
                    reportingAdjustment += getStringAdjustment(t.getField(f));
                } else
                    if (f.getDataType() == DataType.LIST) {
                        reportingAdjustment += getListAdjustment(t.getField(f));
                    } else
                        if (f.getDataType() == DataType.TUPLE) {
                            reportingAdjustment += getTupleAdjustment(t.getField(f));
                        } 
            } 
            return reportingAdjustment;
        }

        public Integer getCount() {
            return count;
        }

        public Integer getMin() {
            // Reports 0 rather than Integer.MAX_VALUE when no row was consumed.
            return min==Integer.MAX_VALUE?0:min;
        }

        public Integer getMax() {
            return max;
        }

        public Long getTotalByes() {
            return tableTotalBytes;
        }

        public Integer getSharedStringCount() {
            return sharedStrings;
        }

        public Long getSharedByes() {
            return sharedBytes;
        }

        // average row length including primitive and shared strings
        public Long getAve() {
            // Integer division with shared bytes added back; for example 1000 total bytes plus 200
            // shared over 3 rows gives 400, and zero rows give 0.
            return count ==0 ? 0L : (tableTotalBytes + sharedBytes)/count;
        }
    }
}
