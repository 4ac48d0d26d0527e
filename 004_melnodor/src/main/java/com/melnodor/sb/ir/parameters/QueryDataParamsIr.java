/*
 * Models a query table's parameters as a tree of IR nodes, most of them typed attributes built
 * from static descriptors that hold each attribute's name, default value and XML form. The
 * constructor creates every child at the caller's location. getChildren lists the children in a
 * fixed order for generic traversal, and visit sends the node to the visitor method made for its
 * type. A nested node groups the settings for rows loaded into the table up front. Accessors
 * return the live attribute objects, so callers change settings through those objects and the
 * fields themselves never change.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

public class QueryDataParamsIr extends DataParamsIr {
  /**
   * Element named "preload"; mode, file, format and header are XML attributes, while the inline
   * row text is written as character data.
   */
  @ElementDescriptor(name="preload")
  public static class PreloadedData extends BaseIr
  {
    private static final EnumDesc<QueryTypecheckInfo.PreloadedMode> PRELOAD_MODE =
      EnumDesc.create(
        "mode", QueryTypecheckInfo.PreloadedMode.EMPTY).xmlAttr();
    private static final Desc<String> PRELOAD_FILE = new Desc<String>("file", "").xmlAttr();
    private static final Desc<String> PRELOAD_TEXT = new Desc<String>("CDATA", "").xmlCData();
    private static final EnumDesc<QueryTypecheckInfo.PreloadFormat> PRELOAD_FORMAT =
      EnumDesc.create(
        "format", QueryTypecheckInfo.PreloadFormat.CSV).xmlAttr();

    private static final EnumDesc<QueryTypecheckInfo.PreloadHeaderHandling> PRELOAD_HEADER_HANDLING =
        EnumDesc.create("header", QueryTypecheckInfo.PreloadHeaderHandling.KEEP).xmlAttr().noSerializeDefault();
    private final AttrEnum<QueryTypecheckInfo.PreloadedMode> preloadMode;
    private final AttrString preloadFile;
    private final AttrString preloadText;
    private final AttrEnum<QueryTypecheckInfo.PreloadFormat> format;
    private final AttrEnum<QueryTypecheckInfo.PreloadHeaderHandling> headerHandling;

    public PreloadedData(LocatedItem location)
    {
      super(location);

      preloadMode = new AttrEnum<QueryTypecheckInfo.PreloadedMode>(PRELOAD_MODE, location);
      preloadFile = new AttrString(PRELOAD_FILE, location);
      preloadText = new AttrString(PRELOAD_TEXT, location);
      format = new AttrEnum<QueryTypecheckInfo.PreloadFormat>(PRELOAD_FORMAT, location);
      headerHandling = new AttrEnum<QueryTypecheckInfo.PreloadHeaderHandling>(PRELOAD_HEADER_HANDLING, location);
    }

    /**
     * Hands each of pd's five attributes to the matching attribute's set, so this node keeps its
     * own attribute objects; pd must not be null.
     */
    public void set(PreloadedData pd)
    {
      preloadMode().set(pd.preloadMode());
      fileForRows().set(pd.fileForRows());
      textForRows().set(pd.textForRows());
      format().set(pd.format());
      headerHandling().set(pd.headerHandling());
    }

    /**
     * Located nowhere; the descriptors give the defaults: mode EMPTY, format CSV, header KEEP, and
     * empty file and text strings.
     */
    public static PreloadedData createEmpty() {
    	return new PreloadedData(Location.NOWHERE);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> v) throws T {
      v.acceptQueryDataPreloadedData(this);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
      // All five attributes are listed, so traversals reach the inline text as well as the file
      // setting.
      return children(preloadMode, preloadFile, preloadText, format, headerHandling);
    }

    public AttrEnum<QueryTypecheckInfo.PreloadedMode> preloadMode() { return preloadMode; }

    /**
     * Returns the attribute built from the "file" descriptor.
     */
    public AttrString fileForRows() { return preloadFile; }

    /**
     * Returns the attribute built from the character-data descriptor.
     */
    public AttrString textForRows() { return preloadText; }

    public AttrEnum<QueryTypecheckInfo.PreloadFormat> format() { return format; }

    public AttrEnum<QueryTypecheckInfo.PreloadHeaderHandling> headerHandling() { return headerHandling; }

  }

  public static final String TYPE = "querytable";

  private static final EnumDesc<TableSourceType> SOURCE_TYPE =
    EnumDesc.create("source", TableSourceType.CONCRETE).xmlAttr();
  /**
   * Unlike SHARED, REPLICATED and TRUNCATE are not marked as XML attributes, though all three
   * default to false.
   */
  private static final Desc<Boolean> REPLICATED = new Desc<Boolean>("replicated", false);
  private static final Desc<Boolean> TRUNCATE = new Desc<Boolean>("truncate", false);
  /**
   * Built with only a name, unlike the other descriptors, which also pass a default value.
   */
  private static final Desc<String> CONNECTION_PATH = new Desc<String>("connection").xmlAttr();
  private static final Desc<String> TABLE_SCHEMA = new Desc<String>("table-schema");
  private static final Desc<Boolean> SHARED = new Desc<Boolean>("shared", false).xmlAttr();

  private final ObjPtrIr<DeltaStreamPortIr> deltaStreamPort;
  private final TablePartitioningIr tablePartitioning;
  private final AttrStorageMethod storageMethod;
  private final AttrEnum<TableSourceType> sourceType;
  private final AttrString connectionPath;
  private final TableSchemaReferenceIr tableSchemaRef;
  private final AttrBool truncate;
  private final AttrBool replicated;
  private final AttrBool shared;
  private final PreloadedData preloadedData;

    public QueryDataParamsIr(LocatedItem location)
    {
      super(location);
      // deltaStreamPort, storageMethod and tablePartitioning are the three children built without
      // a descriptor from this class.
      deltaStreamPort         = ObjPtrIr.create(location, DeltaStreamPortIr.class);
      storageMethod   = new AttrStorageMethod(location);
      replicated      = new AttrBool(REPLICATED, location);
      shared          = new AttrBool(SHARED, location);
      sourceType      = new AttrEnum<TableSourceType>(SOURCE_TYPE, location);
      connectionPath  = new AttrString(CONNECTION_PATH, location);
      tableSchemaRef  = new TableSchemaReferenceIr(TABLE_SCHEMA, location);
      tablePartitioning = new TablePartitioningIr(location);
      truncate        = new AttrBool(TRUNCATE, location);
      // Each instance owns its own preload node, created at the same location as its parent.
      preloadedData   = new PreloadedData(location);
    }

  @Override
  public String getDataRefId() { return TYPE; }

  @Override
  public <T extends Exception> void visit(IrVisitor<T> v) throws T {
    v.acceptQueryDataParams(this);
  }

  @Override
  public List<? extends IrObj> getChildren() {
   // Children appear in this order, which differs from the field order: tablePartitioning comes
   // last, after preloadedData.
   return children(deltaStreamPort, storageMethod, replicated, shared, sourceType, connectionPath, tableSchemaRef, truncate,
		   					preloadedData, tablePartitioning);
  }

  public AttrStorageMethod storageMethod() { return storageMethod; }
  public AttrBool replicated() { return replicated; }
  public AttrEnum<TableSourceType> sourceType() { return sourceType; }
  /**
   * True only when the source type is INPUT; with the CONCRETE default this stays false until the
   * source is set.
   */
  public boolean isPlaceholder(){ return sourceType.get() == TableSourceType.INPUT; }
  public AttrString connectionPath() { return connectionPath; }
  public TableSchemaReferenceIr tableSchemaRef() { return tableSchemaRef; }
  public AttrBool truncate() { return truncate; }
  public AttrBool shared() { return shared; }
  public PreloadedData preloadedData() { return preloadedData; }
  /**
   * Returns the pointer object that wraps the delta stream port, not the port itself.
   */
  public ObjPtrIr<DeltaStreamPortIr> deltaStreamPort() { return deltaStreamPort; }
  public TablePartitioningIr tablePartitioning() { return tablePartitioning; }
}
