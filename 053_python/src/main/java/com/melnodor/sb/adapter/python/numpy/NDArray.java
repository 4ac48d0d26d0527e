package com.melnodor.sb.adapter.python.numpy;

import com.melnodor.sb.adapter.python.utils.PickleUtils;

import java.util.List;
import java.util.stream.Collectors;

import net.razorvine.pickle.IObjectConstructor;
import net.razorvine.pickle.PickleException;

/*
 * Java mapping of the Python numpy.ndarray class.
 */
public class NDArray {
	/**
	 * Exactly one of data and records is non-null after __setstate__, and getItem picks its path
	 * by testing data.
	 */
	private byte[] data;
	private List<?> records;
	private int offset = 0;
	private int[] dimensions;
	private int[] strides;
	private DType descr; // the dtype

	/**
	 * Get the shape (dimensions) of the ndarray.
	 * @return the shape
	 */
	public int[] getShape() {
		return dimensions;
	}

	public DType getDtype() {
		return descr;
	}

	/**
	 * Construct an NDArray with the given values, no mapping is applied.
	 * @param data the raw data bytes.
	 * @param records the raw record data
	 * @param offset the data offset
	 * @param dimensions the ndarray dimensions
	 * @param strides the strides
	 * @param descr the datatype
	 */
	private NDArray(byte[] data, List<?> records, int offset, int[] dimensions, int[] strides, DType descr) {
		this.data = data;
		this.records = records;
		this.offset = offset;
		this.dimensions = dimensions;
		this.strides = strides;
		this.descr = descr;
	}

	/**
	 * Part of the unpickle magic.
	 */
	public static NDArray reconstruct(Object... args) {
		// arguments: (subtype, shape, b'b')
		if (args.length != 3) {
			throw new PickleException("Unexpected number of arguments");
		}

		IObjectConstructor subtype = PickleUtils.cast(args[0], IObjectConstructor.class);
		// Pickled shape entries arrive as an Object[] whose numbers may be Long.
		int[] shape = convertShape(PickleUtils.cast(args[1], Object[].class));

		byte[] dtypeBytes;
		if (args[2] instanceof byte[]) {
			dtypeBytes = PickleUtils.cast(args[2], byte[].class);
		} else if (args[2] instanceof String) {
			dtypeBytes = PickleUtils.cast(args[2], byte[].class);
		} else {
			throw new PickleException("Unexpected type of arguments");
		}

		if ((dtypeBytes.length != 1) || (dtypeBytes[0] != 'b')) {
			// only the single byte type code 'b' is supported
			throw new PickleException("Unexpected argument value");
		}

		DType dtype = DType.BYTE_Descr;
		return (NDArray) subtype.construct(new Object[] { shape, dtype });
	}

	/**
	 * Part of the unpickle magic.
	 */
	public static Object scalar(Object... args) {
		// arguments: (dtype, raw bytes)
		if (args.length != 2) {
			throw new PickleException("Unexpected number of arguments");
		}

		DType dtype = PickleUtils.cast(args[0], DType.class);
		byte[] data;
		if (args[1] instanceof byte[]) {
			data = PickleUtils.cast(args[1], byte[].class);
		} else if (args[1] instanceof String) {
			data = PickleUtils.cast(args[1], byte[].class);
		} else {
			throw new PickleException("Unexpected type of arguments");
		}
		return DType.decode(data, 0, dtype);
	}

	/**
	 * Indexes along the first axis only. A one-dimensional array yields a decoded element or a
	 * record. Otherwise it returns a view that shares data and records, drops the first dimension
	 * and stride, and advances the offset.
	 */
	public Object getItem(int index) {
		// A zero-dimensional array has no axis to index.
		if (dimensions.length == 0) {
			throw new RuntimeException();
		}
		if ((index < 0) || (index >= dimensions[0])) {
			throw new IndexOutOfBoundsException();
		}
		if (dimensions.length == 1) {
			if (data != null) {
				return DType.decode(data, offset + (strides[0] * index), descr);
			} else {
				// Record strides are built with size 1, so the offset is an element index here.
				// Shape [2,3] in C order has strides [3,1], and item (1,2) reads records.get(5).
				return records.get(offset + (strides[0] * index));
			}
		} else {
			int offset = this.offset + (strides[0] * index);
			int[] dimensions = new int[this.dimensions.length - 1];
			System.arraycopy(this.dimensions, 1, dimensions, 0, dimensions.length);
			int[] strides = new int[this.strides.length - 1];
			System.arraycopy(this.strides, 1, strides, 0, strides.length);
			return new NDArray(data, records, offset, dimensions, strides, descr);
		}
	}

	/**
	 * Applies one index per axis recursively. An empty index throws
	 * ArrayIndexOutOfBoundsException, and more indices than dimensions fail the cast to NDArray.
	 */
	public Object getItem(int... index) {
		if (index.length == 1) {
			return getItem(index[0]);
		} else {
			NDArray x = (NDArray) getItem(index[0]);
			return x.getItem(shift(index));
		}
	}

	private int[] shift(int[] args) {
		int[] newArgs = new int[args.length - 1];
		System.arraycopy(args, 1, newArgs, 0, newArgs.length);
		return newArgs;
	}

	/**
	 * Construct a new ndarray given a shape and a dtype.
	 * Part of the unpickle magic.
	 */
	public static NDArray create(Object... args) {
		// arguments: (shape, dtype)
		if (args.length != 2) {
			throw new PickleException("Unexpected number of arguments");
		}

		int[] shape = PickleUtils.cast(args[0], int[].class);
		DType dtype = PickleUtils.cast(args[1], DType.class);
		int[] strides = createStrides(shape, 1, false, 0);
		byte[] data = new byte[0];
		int offset = 0;
		return new NDArray(data, null, offset, shape, strides, dtype);
	}

	/**
	 * Set the state of the ndarray from an unpickle action.
	 */
	public void __setstate__(Object... args) {
		// arguments: (int version, Object dimensions, DType dtype, bool fortran, byte[] data)
		if (args.length != 5) {
			throw new PickleException("Unexpected number of arguments");
		}

		int version = PickleUtils.cast(args[0], Integer.class);
		if (version != 1) {
			throw new PickleException("Unexpected argument value");
		}

		int[] shape = convertShape(PickleUtils.cast(args[1], Object[].class));
		DType dtype = PickleUtils.cast(args[2], DType.class);
		boolean isFortran = PickleUtils.cast(args[3], Boolean.class);
		// flag 2 marks a dtype whose items are objects rather than raw bytes
		if ((dtype.getFlags() & 2) == 0) {
			byte[] rawdata;
			if (args[4] instanceof byte[]) {
				rawdata = PickleUtils.cast(args[4], byte[].class);
			} else if (args[4] instanceof String) {
				rawdata = PickleUtils.cast(args[4], byte[].class);
			} else {
				throw new PickleException("Unexpected type of arguments");
			}

			this.descr = dtype;
			this.dimensions = shape;
			// Byte strides use the dtype item size, so offsets into data count bytes.
			this.strides = createStrides(shape, descr.getItemsize(), isFortran, rawdata.length);
			this.data = rawdata;
			this.records = null;
		} else {
			List<?> records = PickleUtils.cast(args[4], List.class);

			this.descr = dtype;
			this.dimensions = shape;
			this.strides = createStrides(shape, 1, isFortran, records.size());
			this.data = null;
			this.records = records.stream().map(r -> castRecord(r, dtype)).collect(Collectors.toList());
		}
	}

	/**
	 * Strides are in units of size. C order (isFortran false) makes the last axis contiguous, and
	 * Fortran order makes the first axis contiguous. Shape [2,3] with size 4 gives [12,4] in C
	 * order and [4,8] in Fortran order.
	 */
	private static int[] createStrides(int[] shape, int size, boolean isFortran, int total) {
		// create the strides from the shape
		int[] strides = new int[shape.length];
		int stride = size;
		for (int i = 0; i < strides.length; i++) {
			if (isFortran) {
				strides[i] = stride;
				stride *= shape[i];
			} else {
				strides[strides.length - 1 - i] = stride;
				stride *= shape[shape.length - 1 - i];
			}
		}
		// After the loop stride is the product of the shape and size, e.g. 2*3*4 = 24. It must
		// equal the given byte or record count, so data that does not fill the shape exactly is
		// rejected.
		if (stride != total) {
			throw new PickleException("Unexpected argument value");
		}
		return strides;
	}

	/**
	 * Only a structured dtype (kind 'V') accepts an Object[] record, and its field count must
	 * match the field types. Each field is cast recursively. Plain values must not have kind 'V'.
	 */
	private Object castRecord(Object r, DType dtype) {
		if (r instanceof Object[]) {
			if (dtype.getKind() != 'V') {
				throw new IllegalArgumentException();
			}

			Object[] source = (Object[]) r;
			List<DType> dtypes = dtype.getTypes();

			if (dtypes == null) {
				throw new IllegalArgumentException();
			}
			if (dtypes.size() != source.length) {
				throw new IllegalArgumentException();
			}
			Object[] target = new Object[source.length];
			for (int i = 0; i < dtypes.size(); i++) {
				target[i] = castRecord(source[i], dtypes.get(i));
			}

			return new Record(dtype, target);

		} else {
			if (dtype.getKind() == 'V') {
				throw new IllegalArgumentException();
			}
			return r;
		}
	}

	private static int[] convertShape(Object[] arg) {
		int[] shape = new int[arg.length];
		// convert the ints in case they were Longs
		for (int i = 0; i < shape.length; i++) {
			shape[i] = PickleUtils.cast(arg[i], Integer.class);
		}
		return shape;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ndarray");
		b.append("(");
		b.append("type=" + descr);
		b.append(",");
		b.append("shape=");
		if (dimensions != null) {
			b.append("[");
			for (int i = 0; i < dimensions.length; i++) {
				if (i > 0) {
					b.append(",");
				}
				b.append(dimensions[i]);
			}
			b.append("]");
		} else {
			b.append("null");
		}
		b.append(")");
		return b.toString();
	}
}
