/*
 * Two-dimensional bit grids in which each row is one machine word and bit x of row y marks cell
 * (x, y). createBitMap picks a store with 16-, 32- or 64-bit rows based on the width. The abstract
 * base implements intersects, offset copy and additive merge using only getRowBits, setRowBits,
 * setWidth and setHeight, which each store provides. The Short store adds its own faster versions
 * plus bounding-box queries, trimming, translation, flood fill, rectangle edits, a cached
 * bit-reversal table and packed binary I/O. Mutators such as setBit, clear and the rectangle edits
 * reset the cached hash to H_DIRTY, so hashCode recomputes it on the next call.
 */
package welvavex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * Width and height are held as bytes; each store bounds them by its row word size in setWidth and
 * setHeight.
 */
public abstract class MyBitMap implements Cloneable {

	protected byte _width;
	protected byte _height;
	/**
	 * Cached hash. It is transient, so a deserialized map starts at 0, which equals H_DIRTY and
	 * forces a recomputation.
	 */
	protected transient int _hash;

	/**
	 * Marks the hash as not yet computed; Short.hashCode turns a computed value of 0 into 1 so the
	 * two never collide.
	 */
	protected static final int H_DIRTY = 0;

	/**
	 * Results of addBits: no incoming bit was new, some were new, or all of them were new.
	 */
	public static final byte AddedNone = 0;
	public static final byte AddedSome = 1;
	public static final byte AddedAll = 2;

	/**
	 * Store for widths up to 16. Rows are signed shorts, so a row with bit 15 set turns negative
	 * when widened; getRowBits and several masks below strip that sign extension.
	 */
	public static class Short extends MyBitMap implements Cloneable {
		/**
		 * One short per row. The array may be longer than _height after setHeight shrinks it;
		 * those extra rows are zeroed then.
		 */
		protected short[] _bits;

		//
		//  Construction and other stuff
		//

		public Short(int width, int height) {
			super(width, height);
			_bits = new short[height];
		}

		/**
		 * Clones the row array so the copy never shares rows with bitMap, and reuses its cached
		 * hash because the contents are equal.
		 */
		public Short(Short bitMap) {
			super(bitMap._width, bitMap._height);
			try {
				_bits = (short[]) bitMap._bits.clone();
				_hash = bitMap._hash;
			}
			catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Zero-extends the row: a row with all 16 bits set is the short -1 and is returned as
		 * 65535, not -1.
		 */
		public long getRowBits(int y) {
			return (long) (int) _bits[y] & 0x0FFFFL;
		}

		/**
		 * The cast keeps only the low 16 bits of bits.
		 */
		public void setRowBits(int y, long bits) {
			_bits[y] = (short) (int) bits;
		}

		/**
		 * Mixes the size into the high bits and each row weighted by index plus 2. Example: width
		 * 3, height 2, rows {1, 2} gives 770, then 770 ^ (2*3) = 772, then 772 ^ (1*2) = 774.
		 */
		public int hashCode() {
			if (_hash == H_DIRTY) {
				_hash = (_width << 8) | _height;
				for (int i = Math.min(_bits.length, _height); --i >= 0;) {
					_hash ^= (int) _bits[i] * (i + 2);
				}
				// Keeps a computed hash from ever being H_DIRTY, so it is cached and not
				// recomputed on every call.
				if (_hash == 0) {
					_hash ^= 1;
				}
			}
			return _hash;
		}

		/**
		 * Only another Short can be equal; Integer and Long maps with the same cells compare
		 * unequal.
		 */
		public boolean equals(Object v) {
			if (v == this) {
				return true;
			}
			else if (v instanceof Short) {
				return isEqualTo((Short) v);
			}
			return false;
		}

		public boolean isEqualTo(Short bitMap) {
			int y;
			if ((_width != bitMap._width) || (_height != bitMap._height)) {
				return false;
			}
			else if (hashCode() != bitMap.hashCode()) {
				return false;
			}
			else if ((_bits.length == bitMap._bits.length) && (_bits.length == _height)) {
				return Arrays.equals(_bits, bitMap._bits);
			}
			else {
				for (y = _height; --y >= 0;) {
					if (_bits[y] != bitMap._bits[y]) {
						return false;
					}
				}
				return true;
			}
		}

		/**
		 * Object.clone copies the fields shallowly, so the row array is duplicated to keep the
		 * clone independent.
		 */
		public Object clone() {
			try {
				Short clone = (Short) super.clone();
				clone._bits = (short[]) _bits.clone();
				return clone;
			}
			catch (CloneNotSupportedException cne) {
				throw new RuntimeException(cne);
			}
		}

		//
		//  Size info
		//

		public void setHeight(final int height) {
			// Accepts 0 to 16 rows. Growing past the array allocates an exact-size array and
			// copies the current rows. Shrinking keeps the array but zeros rows from the new
			// height up, so whole-array operations see no stale bits.
			if ((height < 0) || (height > 16)) {
				throw new IllegalArgumentException();
			}
			else if ((_bits == null) || (height > _bits.length)) {
				short[] bits = new short[height];
				if (_bits != null) {
					System.arraycopy(_bits, 0, bits, 0, _height);
				}
				_bits = bits;
			}
			else if (height < _bits.length) {
				Arrays.fill(_bits, height, _bits.length, (short) 0);
			}
			_height = (byte) height;
			_hash = H_DIRTY;
		}

		/**
		 * Narrowing masks every row to the new width. For example, 5 to 3 uses mask 0b111, which
		 * clears cells at x of 3 or more. Widening only updates _width.
		 */
		public void setWidth(final int width) {
			if ((width < 0) || (width > 16)) {
				throw new IllegalArgumentException();
			}
			if (width != _width) {
				int mask;
				if (width < _width) {
					mask = (1 << width) - 1;
					for (int y = _height; --y >= 0;) {
						_bits[y] &= mask;
					}
				}
				_width = (byte) width;
				_hash = H_DIRTY;
			}
		}

		/**
		 * Returns a fresh two-element array of {width, height}.
		 */
		public byte[] getSize() {
			return new byte[] { _width, _height };
		}

		/**
		 * Fills a caller-supplied array that must have at least two elements, so repeated calls
		 * need not allocate.
		 */
		public byte[] getSize(byte[] size) {
			size[0] = _width;
			size[1] = _height;
			return size;
		}

		/**
		 * Both values are validated before either setter runs, so bad input leaves the map
		 * unchanged.
		 */
		public void setSize(final int width, final int height) {
			if ((width < 0) || (width > 16) || (height < 0) || (height > 16)) {
				throw new IllegalArgumentException();
			}
			setWidth(width);
			setHeight(height);
		}

		public void setSize(final int size) {
			if ((size < 0) || (size > 16)) {
				throw new IllegalArgumentException();
			}
			setWidth(size);
			setHeight(size);
		}

		/**
		 * Returns the index of the first non-empty row, or -1 when every row is empty.
		 */
		public int getYMin() {
			for (int i = 0; i < _height; ++i) {
				if (_bits[i] != 0) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Returns one past the last non-empty row (an exclusive bound), or -1 when empty.
		 */
		public int getYMax() {
			for (int i = _height; --i >= 0;) {
				if (_bits[i] != 0) {
					return i + 1;
				}
			}
			return -1;
		}

		/**
		 * ORs rows together and returns 0 as soon as column 0 appears; otherwise it defers to
		 * MyNumSet.lowest on the OR of all rows.
		 */
		public int getXMin() {
			int acc = 0;
			for (int i = _height; --i >= 0;) {
				acc |= _bits[i];
				if ((acc & 0x01) != 0) {
					return 0;
				}
			}
			return MyNumSet.lowest(acc);
		}

		/**
		 * Returns an exclusive right bound: _width as soon as the top column appears in any row,
		 * else the highest set column plus 1, or -1 when empty or zero-width.
		 */
		public int getXMax() {
			if (_width <= 0) {
				return -1;
			}
			int acc = 0;
			int msb = 1 << (_width - 1);
			for (int i = _height; --i >= 0;) {
				acc |= _bits[i];
				if ((acc & msb) != 0) {
					return _width;
				}
			}
			// The 0xFFFF mask removes the sign extension that OR-ing a negative short into acc
			// brings in.
			return (acc != 0) ? MyNumSet.highest(acc & 0x0FFFF) + 1 : -1;
		}

		//
		//  Set and get bits and stuff
		//

		public int count() {
			// Sums MyNumSet.count over each row below the height.
			int count = 0;
			for (int i = _height; --i >= 0;) {
				count += MyNumSet.count(_bits[i]);
			}
			return count;
		}

		//
		//  Comparisons
		//

		public boolean isEmpty() {
			// Checks only the rows below the height.
			for (int i = _height; --i >= 0;) {
				if (_bits[i] != 0) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Compares only rows that both maps have.
		 */
		public boolean intersects(Short bitMap) {
			for (int i = Math.min(_height, bitMap._height); --i >= 0;) {
				if ((_bits[i] & bitMap._bits[i]) != 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * True when every set cell of this map is also set in bitMap. Rows that bitMap lacks must
		 * be empty here.
		 */
		public boolean includedIn(Short bitMap) {
			for (int i = Math.min(_height, bitMap._height); --i >= 0;) {
				if ((_bits[i] & bitMap._bits[i]) != _bits[i]) {
					return false;
				}
			}
			// don't have a matching row, see if we have flags in extra rows
			for (int i = _height; --i >= bitMap._height;) {
				if (_bits[i] != 0) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Reverses the roles in includedIn: true when every cell of bitMap is set here.
		 */
		public boolean containsAll(Short bitMap) {
			return bitMap.includedIn(this);
		}

		//
		//  Set and get bits and stuff
		//

		public boolean contains(int x, int y) {
			// Coordinates outside the grid read as clear instead of throwing.
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				return (_bits[y] & (1 << x)) != 0;
			}
			return false;
		}

		/**
		 * Returns true only if the cell was clear and is now set. Out-of-range coordinates do
		 * nothing and return false.
		 */
		public boolean setBit(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				return setBitInBounds(x, y);
			}
			return false;
		}

		/**
		 * The caller must already have checked the bounds; seedFill-style callers can skip the
		 * range test this way.
		 */
		protected boolean setBitInBounds(int x, int y) {
			int bitVal = 1 << x;
			if ((_bits[y] & bitVal) != 0) {
				return false;
			}
			_bits[y] |= bitVal;
			_hash = H_DIRTY;
			return true;
		}

		/**
		 * Returns true only if a set cell was cleared; the hash is reset only in that case.
		 */
		public boolean clearBit(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				int bitVal = 1 << x;
				if ((_bits[y] & bitVal) == 0) {
					return false;
				}
				_bits[y] &= ~bitVal;
				_hash = H_DIRTY;
				return true;
			}
			return false;
		}

		// add all bits of another bitmap into this one - will expand bitmap as needed
		public byte addBits(Short bitMap, int dx, int dy) {
			// Grows _width directly (not through setWidth) and grows the height through setHeight,
			// then ORs each shifted source row into row sy+dy. rc starts at -1 and is updated per
			// non-empty shifted row. If the first row has no overlap, rc becomes AddedAll; if it
			// fully overlaps, AddedNone; a partial overlap, or a later row that disagrees with the
			// earlier ones, gives AddedSome.
			int rc = -1;
			if (bitMap._width + dx > _width) {
				_width = (byte) (bitMap._width + dx);
			}
			if (bitMap._height + dy > _height) {
				setHeight(bitMap._height + dy);
			}
			// Source rows above -dy would land above row 0, so they are skipped.
			final int src_sy = (dy < 0) ? -dy : 0;
			for (int sy = src_sy; sy < bitMap._height; ++sy) {
				// Masking to 16 bits keeps a negative short from shifting sign bits in through
				// >>>.
				int src_row = bitMap._bits[sy] & 0x0FFFF;
				if (src_row == 0) {
					continue;
				}
				else if (dx != 0) {
					if (dx < 0) {
						src_row >>>= -dx;
					}
					else {
						src_row <<= dx;
					}
					if (src_row == 0) {
						continue;
					}
				}
				// AddedSome is final, so the overlap test is skipped once it is reached.
				if (rc != AddedSome) {
					// Example: target row 0b0110 and source 0b0011 overlap in 0b0010, which is
					// neither 0 nor the whole source, so the result is AddedSome.
					int orReplace = _bits[sy + dy] & src_row;
					if (orReplace == 0) {
						rc = (rc == 0) ? AddedSome : AddedAll;
					}
					else if (orReplace == src_row) {
						rc = (rc == AddedAll) ? AddedSome : AddedNone;
					}
					else {
						rc = AddedSome;
					}
				}
				_bits[sy + dy] |= src_row;
			}
			// No non-empty shifted row was seen, so nothing changed and the hash stays valid.
			if (rc == -1) {
				return AddedNone;
			}
			if (rc != AddedNone) {
				_hash = H_DIRTY;
			}
			return (byte) rc;
		}

		//
		//  Assorted updates 
		//

		public void clear() {
			// Zeros the whole array, including rows past the height.
			Arrays.fill(_bits, (short) 0);
			_hash = H_DIRTY;
		}

		/**
		 * Sets every cell within the width on rows below the height and keeps any extra rows zero;
		 * width 5 fills each row with 0b11111.
		 */
		public void fill() {
			int fill = (1 << _width) - 1;
			if (_height == _bits.length) {
				Arrays.fill(_bits, (short) fill);
			}
			else {
				Arrays.fill(_bits, 0, _height, (short) fill);
				Arrays.fill(_bits, _height, _bits.length, (short) 0);
			}
			_hash = H_DIRTY;
		}

		/**
		 * XOR with the width mask flips only valid columns, so bits above the width stay clear.
		 */
		public void invert() {
			int mask = (1 << _width) - 1;
			for (int i = _height; --i >= 0;) {
				_bits[i] ^= mask;
			}
			_hash = H_DIRTY;
		}

		/**
		 * bitMap must be a Short whose array holds at least this map's height. Its cached hash is
		 * taken as-is.
		 */
		void copyBits(MyBitMap bitmap) {
			System.arraycopy(((Short) bitmap)._bits, 0, _bits, 0, _height);
			_hash = bitmap._hash;
		}

		/**
		 * Reuses the array when it is long enough and zeros the rows after the copied ones;
		 * otherwise it clones the source array.
		 */
		public void copyBits(Short bitMap, boolean keepSize) {
			try {
				if (bitMap._height <= _bits.length) {
					System.arraycopy(bitMap._bits, 0, _bits, 0, bitMap._height);
					if (bitMap._height < _bits.length) {
						Arrays.fill(_bits, bitMap._height, _bits.length, (short) 0);
					}
				}
				else {
					_bits = (short[]) bitMap._bits.clone();
				}
				// Without keepSize, the width and height only grow to cover the source; with
				// keepSize they become exactly the source's.
				if ((_width < bitMap._width) || keepSize) {
					_width = bitMap._width;
				}
				if ((_height < bitMap._height) || keepSize) {
					_height = bitMap._height;
				}
				// The source hash is valid here only when the sizes were copied too, because the
				// hash mixes in width and height.
				_hash = (keepSize) ? bitMap._hash : H_DIRTY;
			}
			catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Zero offset delegates to the plain copy. Otherwise the map grows to cover the shifted
		 * source, rows above dy are zeroed, shifted rows are written, and rows after the copy are
		 * zeroed.
		 */
		public void copyBits(Short bitMap, int dx, int dy) {
			if ((dx == 0) && (dy == 0)) {
				copyBits(bitMap, false);
			}
			else {
				if (bitMap._width + dx > _width) {
					_width = (byte) (bitMap._width + dx);
				}
				if (bitMap._height + dy > _height) {
					setHeight(bitMap._height + dy);
				}
				final int src_sy = (dy < 0) ? -dy : 0;
				if (dy > 0) {
					Arrays.fill(_bits, 0, dy, (short) 0);
				}
				if (dx == 0) {
					int length = bitMap._height - src_sy;
					if (length > 0) {
						System.arraycopy(bitMap._bits, src_sy, _bits, src_sy + dy, length);
					}
				}
				else {
					// For dx < 0, the 0xFFFF mask stops sign bits from entering. For example, row
					// 0x8001 is the short -32767, and (row & 0xFFFF) >>> 1 gives 0x4000. For dx >
					// 0, the width mask drops bits shifted past the width.
					final int mask = (dx > 0) ? (1 << _width) - 1 : 0x0FFFF;
					for (int sy = src_sy; sy < bitMap._height; ++sy) {
						final short row = bitMap._bits[sy];
						short val;
						if (dx < 0) {
							val = (short) ((row & mask) >>> -dx);
						}
						else {
							val = (short) (((short) (row << dx)) & mask);
						}
						_bits[sy + dy] = val;
					}
				}
				// Clears any stale rows below the copied block.
				int len = bitMap._height + dy;
				if (len < _bits.length) {
					Arrays.fill(_bits, len, _bits.length, (short) 0);
				}
				_hash = H_DIRTY;
			}
		}

		//
		//  Rectangular fill and clear
		//

		public void fillRect(int left, int top, int right, int bottom) {
			// Clamps to the grid and treats right and bottom as exclusive. Example: left 2, right
			// 5 gives mask (1<<5)-1 = 0b11111, and with ~0b11 that becomes 0b11100, which covers
			// columns 2 to 4. An empty or inverted rectangle changes nothing.
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				int mask = (1 << right) - 1;
				if (left > 0) {
					mask &= ~((1 << left) - 1);
				}
				for (int y = top; y < bottom; ++y) {
					_bits[y] |= mask;
				}
				_hash = H_DIRTY;
			}
		}

		/**
		 * Same clamping and mask as fillRect, inverted to clear the columns.
		 */
		public void clearRect(int left, int top, int right, int bottom) {
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				int mask = (1 << right) - 1;
				if (left > 0) {
					mask &= ~((1 << left) - 1);
				}
				mask = ~mask;
				for (int y = top; y < bottom; ++y) {
					_bits[y] &= mask;
				}
				_hash = H_DIRTY;
			}
		}

		/**
		 * Same clamping and mask as fillRect, XOR-ed to toggle the cells.
		 */
		public void invertRect(int left, int top, int right, int bottom) {
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				int mask = (1 << right) - 1;
				if (left > 0) {
					mask &= ~((1 << left) - 1);
				}
				for (int y = top; y < bottom; ++y) {
					_bits[y] ^= mask;
				}
				_hash = H_DIRTY;
			}
		}

		//
		//  Seed fill
		//

		public int seedFill(int x, int y) {
			// Fills the 4-connected region of clear cells containing (x, y) and returns how many
			// cells were set. It returns 0 if the start is out of range or already set.
			if ((y < 0) || (y >= _height) || (x < 0) || (x >= _width)) {
				return 0;
			}
			int n = seedFillInBounds(x, y);
			if (n != 0) {
				_hash = H_DIRTY;
			}
			return n;
		}

		/**
		 * Recursive; each call sets one cell before recursing, so no cell is visited twice. Depth
		 * can reach the cell count, at most 256 for a 16x16 grid.
		 */
		private int seedFillInBounds(int x, int y) {
			int bitVal = 1 << x;
			if ((_bits[y] & bitVal) != 0) {
				return 0;
			}
			_bits[y] |= bitVal;
			int fill = 1;
			if (x > 0) {
				fill += seedFillInBounds(x - 1, y);
			}
			if (x < _width - 1) {
				fill += seedFillInBounds(x + 1, y);
			}
			if (y > 0) {
				fill += seedFillInBounds(x, y - 1);
			}
			if (y < _height - 1) {
				fill += seedFillInBounds(x, y + 1);
			}
			return fill;
		}

		//
		// Resizing and moving
		//

		public void moveXYMinToZero() {
			// An empty map is left alone; otherwise the top row and the leftmost column of set
			// bits move to 0 while the size stays the same.
			int top = getYMin();
			if (top < 0) {
				return;
			}
			translate(-getXMin(), -top);
		}

		/**
		 * Shrinks the map to the bounding box of its set cells, reallocating rows to the exact
		 * height and shifting columns to start at 0.
		 */
		public void trimToBits() {
			_hash = H_DIRTY;
			int top = 0;
			for (; top < _height; ++top) {
				if (_bits[top] != 0) {
					break;
				}
			}
			// No set cell, or zero width: the map becomes 0x0 with an empty array.
			if (top >= _height || _width <= 0) {
				_width = 0;
				_height = 0;
				if (_bits.length != 0) {
					_bits = new short[0];
				}
				return;
			}
			// Walks up from the bottom to find the exclusive lower bound of the set rows.
			int h = _height;
			for (; h > top; --h) {
				if (_bits[h - 1] != 0) {
					break;
				}
			}
			_height = (byte) (h - top);
			// A new array is needed when rows are dropped from the top or the array is longer than
			// the trimmed height.
			if ((top > 0) || (_height != _bits.length)) {
				short[] bits = new short[_height];
				System.arraycopy(_bits, top, bits, 0, _height);
				_bits = bits;
			}
			// Collects the OR of all rows, stopping early once both column 0 and the top column
			// are seen, because those fix both bounds.
			int acc = 0;
			int msb = 1 << (_width - 1);
			int left = -1;
			int right = -1;
			for (int i = 0; i < _height; ++i) {
				acc |= _bits[i];
				if ((acc & 0x01) != 0) {
					left = 0;
					if (right == _width) {
						break;
					}
				}
				if ((acc & msb) != 0) {
					right = _width;
					if (left == 0) {
						break;
					}
				}
			}
			if (left < 0) {
				left = MyNumSet.lowest(acc);
			}
			if (right < 0) {
				right = MyNumSet.highest(acc) + 1;
			}
			if (right > _width) {
				right = _width;
			}
			// Moves the leftmost set column to x = 0 and reduces the width to match.
			if (left != 0) {
				for (int y = _height; --y >= 0;) {
					_bits[y] >>>= left;
				}
				right -= left;
			}
			_width = (byte) right;
		}

		//
		//  Translation when size of object is fixed and == our size
		//

		public void translate(int dx, int dy) {
			// Shifts the contents within the fixed size, dropping cells that leave the grid. Any
			// shift as large as the width or height clears everything.
			if ((dx >= _width) || (dx <= -_width) || (dy >= _height) || (dy <= -_height)) {
				Arrays.fill(_bits, (short) 0);
				_hash = H_DIRTY;
				return;
			}
			// Rows are moved with arraycopy, and the vacated rows are zeroed.
			if (dy != 0) {
				_hash = H_DIRTY;
				if (dy < 0) {
					dy = -dy;
					int len = _height - dy;
					System.arraycopy(_bits, dy, _bits, 0, len);
					Arrays.fill(_bits, len, _bits.length, (short) 0);
				}
				else {
					System.arraycopy(_bits, 0, _bits, dy, _height - dy);
					Arrays.fill(_bits, 0, dy, (short) 0);
				}
			}
			if (dx != 0) {
				_hash = H_DIRTY;
				if (dx < 0) {
					dx = -dx;
					for (int y = 0; y < _height; ++y) {
						_bits[y] >>>= dx;
					}
				}
				else {
					// A left shift can push bits past the width, so the result is masked back.
					int mask = (1 << _width) - 1;
					for (int y = 0; y < _height; ++y) {
						int v = _bits[y] << dx;
						_bits[y] = (short) (v & mask);
					}
				}
			}
		}

		//
		//  Routines for rotating
		//

		public static final int sMaxFlipBitsWidth = 10;

		/**
		 * Lazily built tables indexed by width from 1 to sMaxFlipBitsWidth; they are shared and
		 * guarded by the class lock.
		 */
		private static short[][] sFlipBitsTable;

		/**
		 * Returns a table mapping each width-bit value to the same bits in reverse order. For
		 * width 3, 0b001 maps to 0b100 and 0b110 maps to 0b011. Each table is built once by
		 * recursing on half the width.
		 */
		public static synchronized short[] getFlipBitsTable(int width) {
			if ((width < 1) || (width > sMaxFlipBitsWidth)) {
				throw new IndexOutOfBoundsException();
			}
			if (sFlipBitsTable == null) {
				sFlipBitsTable = new short[sMaxFlipBitsWidth + 1][];
			}
			if (sFlipBitsTable[width] == null) {
				int bitval = 1 << width;
				int mask = bitval - 1;
				short[] table = sFlipBitsTable[width] = new short[bitval];
				// All-ones reverses to itself and 0 stays 0, so the loop fills only the entries in
				// between.
				table[mask] = (short) mask;
				if (width > 1) {
					int lowerWidth = width >>> 1;
					int upperWidth = width - lowerWidth;
					// The recursion only asks for smaller widths, and the class lock is reentrant,
					// so nested calls do not block.
					short[] subTable = getFlipBitsTable(lowerWidth);
					bitval = 1 << lowerWidth;
					int lowerMask = bitval - 1;
					// With an odd width, the middle bit stays in place. For width 3 that is bit 1.
					int oddBit = ((width & 1) != 0) ? (1 << lowerWidth) : 0;
					for (int i = 1; i < mask; ++i) {
						// mask to isolate lower part of number 
						//      which we always want to look up
						// get upper part by shifting, middle bit kept as is
						//      if odd number of bits
						// careful, junk will be in upper part of lower table if upperWidth
						//      is wider than lowerWidth
						table[i] = (short) ((i & oddBit) | (subTable[i & lowerMask] << upperWidth) | (subTable[(i >>> upperWidth) & lowerMask]));
					}
				}
			}
			return sFlipBitsTable[width];
		}

		//
		//  Output
		//

		public String toString() {
			// add a character for end of line
			StringBuffer sb = new StringBuffer(20 + (_width + 1) * _height);
			// Renders one line per row, with bit 0 leftmost, '#' for a set cell and a space for a
			// clear one.
			sb.append("width ").append(_width).append(" height ").append(_height).append('\n');
			for (int y = 0; y < _height; ++y) {
				int bits = (int) _bits[y];
				for (int x = 0; x < _width; ++x, bits >>>= 1) {
					if ((bits & 0x01) != 0) {
						sb.append('#');
					}
					else {
						sb.append(' ');
					}
				}
				sb.append('\n');
			}
			return sb.toString();
		}

		//
		//  IO
		//

		// pack bits into byte buffer
		//  byte buffer must be of proper size
		public int packBits(byte[] bytes, int bits, int count) {
			// Writes the low `bits` bits of each of the first count rows as a big-endian bit
			// stream, and returns the number of bytes used. Example: bits 3 with rows 5, 2, 7
			// gives 101 010 111, packed as 0xAB, 0x80, and returns 2.
			int rembits = 0;
			int bitsum = 0;
			int bytepos = 0;
			int bitmask = (1 << bits) - 1;
			for (int n = 0; n < count; ++n) {
				bitsum = (bitsum << bits) | ((int) _bits[n] & bitmask);
				rembits += bits;
				while (rembits >= 8) {
					rembits -= 8;
					bytes[bytepos++] = (byte) ((bitsum >>> rembits) & 0x0FF);
				}
			}
			if (rembits != 0) {
				// The leftover bits go into the high end of one last byte, padded with zeros.
				bytes[bytepos++] = (byte) ((bitsum & ((1 << rembits) - 1)) << (8 - rembits) & 0x0FF);
			}
			return bytepos;
		}

		// unpack bits into short buffer
		public void unpackBits(byte[] bytes, int bits, int count) {
			// Reverses packBits: reads count fields of `bits` bits each, most significant first,
			// into the first count rows.
			int rembits = 0;
			int bitsum = 0;
			int bytepos = 0;
			int bitmask = (1 << bits) - 1;
			for (int n = 0; n < count; ++n) {
				while (rembits < bits) {
					bitsum = (bitsum << 8) | (((int) bytes[bytepos++]) & 0x0FF);
					rembits += 8;
				}
				rembits -= bits;
				_bits[n] = (short) ((bitsum >>> rembits) & bitmask);
			}
			_hash = H_DIRTY;
		}

		/**
		 * Packs into a shared static buffer under LOCK_BYTES_BUF. 2 bytes per row suffice because
		 * rows are at most 16 bits, and the buffer holds at least 32 bytes.
		 */
		public void writeBits(DataOutput dataOutput, int bits, int count) throws IOException {
			synchronized (LOCK_BYTES_BUF) {
				if ((sBytesBuf == null) || (sBytesBuf.length < 2 * count)) {
					sBytesBuf = new byte[2 * Math.max(count, 16)];
				}
				count = packBits(sBytesBuf, bits, count);
				dataOutput.write(sBytesBuf, 0, count);
			}
		}

		/**
		 * Guards sBytesBuf, which writeBits and readBits share across all instances.
		 */
		private static final Object LOCK_BYTES_BUF = new Object();
		private static byte[] sBytesBuf;

		/**
		 * Reads exactly ceil(bits*count/8) bytes; bits 3 and count 3 give (9+7)>>>3 = 2.
		 */
		public void readBits(DataInput dataInput, int bits, int count) throws IOException {
			synchronized (LOCK_BYTES_BUF) {
				if ((sBytesBuf == null) || (sBytesBuf.length < 2 * count)) {
					sBytesBuf = new byte[2 * Math.max(count, 16)];
				}
				dataInput.readFully(sBytesBuf, 0, ((bits * count + 0x07) >>> 3));
				unpackBits(sBytesBuf, bits, count);
			}
		}

		//
		//	Serialization methods
		//

		private void writeObject(ObjectOutputStream oo) throws IOException {
			// Stream format: the width byte, the height byte, then each row packed in width bits.
			oo.writeByte(_width);
			oo.writeByte(_height);
			writeBits(oo, _width, _height);
		}

		/**
		 * Allocates an exact-height array before unpacking. _hash is left at its default 0, so the
		 * hash is recomputed.
		 */
		private void readObject(ObjectInputStream oi) throws IOException, ClassNotFoundException {
			_width = oi.readByte();
			_height = oi.readByte();
			_bits = new short[_height];
			readBits(oi, _width, _height);
		}

		static final long serialVersionUID = 1;

		// rethrows any throwable unchecked
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// Generic trick: T is inferred as an unchecked type at call sites, so checked
			// exceptions pass through unwrapped. The return type lets callers write throw
			// rethrow(t).
			throw (T) t;
		}
	}

	/**
	 * Store for widths up to 32, with one int per row.
	 */
	public static class Integer extends MyBitMap implements Cloneable {
		protected int[] _bits;

		//
		//  Construction and other stuff
		//

		public Integer(int width, int height) {
			super(width, height);
			_bits = new int[height];
		}

		/**
		 * Zero-extends so bit 31 does not make the long negative.
		 */
		public long getRowBits(int y) {
			return (long) _bits[y] & 0x0FFFFFFFFL;
		}

		public void setRowBits(int y, long bits) {
			_bits[y] = (int) bits;
		}

		public Object clone() {
			try {
				Integer clone = (Integer) super.clone();
				clone._bits = (int[]) _bits.clone();
				return clone;
			}
			catch (CloneNotSupportedException cne) {
				throw new RuntimeException(cne);
			}
		}

		//
		//  Size info
		//

		public void setHeight(final int height) {
			// Accepts 0 to 32 rows; it grows and shrinks the array the same way as the Short
			// store.
			if ((height < 0) || (height > 32)) {
				throw new IllegalArgumentException();
			}
			else if ((_bits == null) || (height > _bits.length)) {
				int[] bits = new int[height];
				if (_bits != null) {
					System.arraycopy(_bits, 0, bits, 0, _height);
				}
				_bits = bits;
			}
			else if (height < _bits.length) {
				Arrays.fill(_bits, height, _bits.length, 0);
			}
			_height = (byte) height;
			_hash = H_DIRTY;
		}

		/**
		 * width here is below the old width, so at most 31, and (1 << width) - 1 is a valid mask.
		 */
		public void setWidth(final int width) {
			if ((width < 0) || (width > 32)) {
				throw new IllegalArgumentException();
			}
			if (width != _width) {
				int mask;
				if (width < _width) {
					mask = (1 << width) - 1;
					for (int y = _height; --y >= 0;) {
						_bits[y] &= mask;
					}
				}
				_width = (byte) width;
				_hash = H_DIRTY;
			}
		}

		//
		//  Set and get bits and stuff
		//

		public boolean contains(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				return (_bits[y] & (1 << x)) != 0;
			}
			return false;
		}

		public boolean setBit(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				return setBitInBounds(x, y);
			}
			return false;
		}

		protected boolean setBitInBounds(int x, int y) {
			int bitVal = 1 << x;
			if ((_bits[y] & bitVal) != 0) {
				return false;
			}
			_bits[y] |= bitVal;
			_hash = H_DIRTY;
			return true;
		}

		public boolean clearBit(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				int bitVal = 1 << x;
				if ((_bits[y] & bitVal) == 0) {
					return false;
				}
				_bits[y] &= ~bitVal;
				_hash = H_DIRTY;
				return true;
			}
			return false;
		}

		//
		//  Assorted updates 
		//

		public void clear() {
			Arrays.fill(_bits, (int) 0);
			_hash = H_DIRTY;
		}

		/**
		 * bitMap must be an Integer whose array holds at least this height; its cached hash is
		 * copied unchanged.
		 */
		void copyBits(MyBitMap bitmap) {
			System.arraycopy(((Integer) bitmap)._bits, 0, _bits, 0, _height);
			_hash = bitmap._hash;
		}

		//
		//  Rectangular fill and clear
		//

		public void fillRect(int left, int top, int right, int bottom) {
			// -1 >>> (32 - right) is used because right may be 32, where 1 << 32 would wrap to 1
			// in Java; right 32 yields all bits set.
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				int mask = -1 >>> (32 - right);
				if (left > 0) {
					mask &= ~((1 << left) - 1);
				}
				for (int y = top; y < bottom; ++y) {
					_bits[y] |= mask;
				}
				_hash = H_DIRTY;
			}
		}

		public void clearRect(int left, int top, int right, int bottom) {
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				int mask = -1 >>> (32 - right);
				if (left > 0) {
					mask &= ~((1 << left) - 1);
				}
				mask = ~mask;
				for (int y = top; y < bottom; ++y) {
					_bits[y] &= mask;
				}
				_hash = H_DIRTY;
			}
		}

		public boolean isEmpty() {
			for (int i = _height; --i >= 0;) {
				if (_bits[i] != 0) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Store for widths up to 64, with one long per row.
	 */
	public static class Long extends MyBitMap implements Cloneable {
		protected long[] _bits;

		//
		//  Construction and other stuff
		//

		public Long(final int width, final int height) {
			super(width, height);
			_bits = new long[height];
		}

		/**
		 * All 64 bits are returned as stored.
		 */
		public long getRowBits(int y) {
			return _bits[y];
		}

		public void setRowBits(int y, long bits) {
			_bits[y] = bits;
		}

		public Object clone() {
			try {
				Long clone = (Long) super.clone();
				clone._bits = (long[]) _bits.clone();
				return clone;
			}
			catch (CloneNotSupportedException cne) {
				throw new RuntimeException(cne);
			}
		}

		//
		//  Size info
		//

		public void setHeight(int height) {
			if ((height < 0) || (height > 64)) {
				throw new IllegalArgumentException();
			}
			else if ((_bits == null) || (height > _bits.length)) {
				long[] bits = new long[height];
				if (_bits != null) {
					System.arraycopy(_bits, 0, bits, 0, _height);
				}
				_bits = bits;
			}
			else if (height < _bits.length) {
				Arrays.fill(_bits, height, _bits.length, (long) 0);
			}
			_height = (byte) height;
			_hash = H_DIRTY;
		}

		public void setWidth(final int width) {
			if ((width < 0) || (width > 64)) {
				throw new IllegalArgumentException();
			}
			if (width != _width) {
				if (width < _width) {
					// width is below the old width here, at most 63, so 1L << width does not wrap.
					long mask = (1L << width) - 1L;
					for (int y = _height; --y >= 0;) {
						_bits[y] &= mask;
					}
				}
				_width = (byte) width;
				_hash = H_DIRTY;
			}
		}

		//
		//  Set and get bits and stuff
		//

		public boolean contains(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				return (_bits[y] & (1L << x)) != 0L;
			}
			return false;
		}

		public boolean setBit(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				return setBitInBounds(x, y);
			}
			return false;
		}

		protected boolean setBitInBounds(int x, int y) {
			long bitVal = 1L << x;
			if ((_bits[y] & bitVal) != 0L) {
				return false;
			}
			_bits[y] |= bitVal;
			_hash = H_DIRTY;
			return true;
		}

		public boolean clearBit(int x, int y) {
			if ((y >= 0) && (y < _height) && (x >= 0) && (x < _width)) {
				long bitVal = 1L << x;
				if ((_bits[y] & bitVal) == 0L) {
					return false;
				}
				_bits[y] &= ~bitVal;
				_hash = H_DIRTY;
				return true;
			}
			return false;
		}

		//
		//  Assorted updates 
		//

		public void clear() {
			Arrays.fill(_bits, (long) 0);
			_hash = H_DIRTY;
		}

		//
		//  Rectangular fill and clear
		//

		public void fillRect(int left, int top, int right, int bottom) {
			// -1L >>> (64 - right) handles right 64, where 1L << 64 would wrap to 1.
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				long mask = -1L >>> (64 - right);
				if (left > 0) {
					mask &= ~((1L << left) - 1L);
				}
				for (int y = top; y < bottom; ++y) {
					_bits[y] |= mask;
				}
				_hash = H_DIRTY;
			}
		}

		public void clearRect(int left, int top, int right, int bottom) {
			if (top < 0) {
				top = 0;
			}
			if (left < 0) {
				left = 0;
			}
			if (right > _width) {
				right = _width;
			}
			if (bottom > _height) {
				bottom = _height;
			}
			if ((bottom > top) && (right > left)) {
				long mask = -1L >>> (64 - right);
				if (left > 0) {
					mask &= ~((1L << left) - 1L);
				}
				mask = ~mask;
				for (int y = top; y < bottom; ++y) {
					_bits[y] &= mask;
				}
				_hash = H_DIRTY;
			}
		}

		public boolean isEmpty() {
			for (int i = _height; --i >= 0;) {
				if (_bits[i] != 0L) {
					return false;
				}
			}
			return true;
		}

		void copyBits(MyBitMap bitmap) {
			System.arraycopy(((Long) bitmap)._bits, 0, _bits, 0, _height);
			_hash = bitmap._hash;
		}
	}

	////////////////////////////////////////////////////

	// construction and other stuff

	protected MyBitMap(int width, int height) {
		// Casts without range checks; createBitMap and the setters enforce limits.
		_width = (byte) width;
		_height = (byte) height;
		_hash = H_DIRTY;
	}

	////////////////////////////////////////////////////

	public static MyBitMap createBitMap(int size) {
		return createBitMap(size, size);
	}

	/**
	 * Picks the narrowest store that fits the width: up to 16 gives Short, 32 gives Integer, 64
	 * gives Long. Negative sizes and widths over 64 throw. The height is not bounded here.
	 */
	public static MyBitMap createBitMap(int width, int height) {
		if ((width < 0) || (height < 0)) {
			throw new IllegalArgumentException();
		}
		else if (width <= 16) {
			return new Short(width, height);
		}
		else if (width <= 32) {
			return new Integer(width, height);
		}
		else if (width <= 64) {
			return new Long(width, height);
		}
		throw new IllegalArgumentException();
	}

	////////////////////////////////////////////////////

	// size and other such info

	public abstract void setWidth(int width);

	public abstract void setHeight(int height);

	/**
	 * Width first, then height. A bad height throws after the width has already changed.
	 */
	public void setSize(final int width, final int height) {
		setWidth(width);
		setHeight(height);
	}

	public void setSize(final int size) {
		setWidth(size);
		setHeight(size);
	}

	/**
	 * Implementations return the row zero-extended into a long, so generic code can shift it
	 * without sign bits.
	 */
	public abstract long getRowBits(int row);

	public abstract void setRowBits(int row, long bits);

	//
	//  Set and get bits and stuff
	//

	public abstract boolean contains(int x, int y);

	public abstract boolean setBit(int x, int y);

	public abstract boolean clearBit(int x, int y);

	//
	//  Assorted updates
	//

	public abstract void clear();

	//
	//  Rectangular fill and clear
	//

	public abstract void clearRect(int left, int top, int right, int bottom);

	public abstract void fillRect(int left, int top, int right, int bottom);

	////////////////////////////////////////////////////

	// comparison

	public abstract boolean isEmpty();

	/**
	 * Works across store types through getRowBits, comparing only the rows both maps have.
	 */
	public boolean intersects(MyBitMap bitMap) {
		for (int i = Math.min(_height, bitMap._height); --i >= 0;) {
			if ((getRowBits(i) & bitMap.getRowBits(i)) != 0) {
				return true;
			}
		}
		return false;
	}

	////////////////////////////////////////////////////

	//	assorted updates

	abstract void copyBits(MyBitMap bitmap);

	/**
	 * Store-independent offset copy: it grows through setWidth and setHeight, zeros rows above dy,
	 * writes the shifted rows, then zeros rows below.
	 */
	public void copyBits(MyBitMap bitMap, int dx, int dy) {
		if (bitMap._width + dx > _width) {
			setWidth(bitMap._width + dx);
		}
		if (bitMap._height + dy > _height) {
			setHeight(bitMap._height + dy);
		}
		int src_sy = (dy < 0) ? -dy : 0;
		for (int y = 0; y < dy; ++y) {
			setRowBits(y, 0);
		}
		long mask;
		if (dx == 0) {
			mask = -1;
		}
		else if (dx > 0) {
			// Keeps a left-shifted row within the width. Rows from getRowBits are already
			// zero-extended, so right shifts need no mask.
			mask = -1L >>> (64 - _width);
		}
		else {
			mask = -1;
		}
		for (int y = src_sy; y < bitMap._height; ++y) {
			long row = bitMap.getRowBits(y);
			if (dx < 0) {
				row >>>= -dx;
			}
			else if (dx > 0) {
				row = (row << dx) & mask;
			}
			setRowBits(y + dy, row);
		}
		for (int y = bitMap._height + dy; y < _height; ++y) {
			setRowBits(y, 0);
		}
		_hash = H_DIRTY;
	}

	// add all bits of another bitmap into this one, returns AddedNone, AddedSome or AddedAll
	public byte addBits(MyBitMap bitMap, int dx, int dy) {
		// Same per-row AddedNone, AddedSome and AddedAll logic as Short.addBits, but reads and
		// writes rows through the accessors and grows the width with setWidth, so the width limits
		// are checked.
		int rc = -1;
		if (bitMap._width + dx > _width) {
			setWidth(bitMap._width + dx);
		}
		if (bitMap._height + dy > _height) {
			setHeight(bitMap._height + dy);
		}
		final int src_sy = (dy < 0) ? -dy : 0;
		for (int sy = src_sy; sy < bitMap._height; ++sy) {
			long src_row = bitMap.getRowBits(sy);
			if (src_row == 0) {
				continue;
			}
			else if (dx != 0) {
				if (dx < 0) {
					src_row >>>= -dx;
				}
				else {
					src_row <<= dx;
				}
				if (src_row == 0) {
					continue;
				}
			}
			long this_row = getRowBits(sy + dy);
			if (rc != AddedSome) {
				long orReplace = this_row & src_row;
				if (orReplace == 0) {
					rc = (rc == 0) ? AddedSome : AddedAll;
				}
				else if (orReplace == src_row) {
					rc = (rc == AddedAll) ? AddedSome : AddedNone;
				}
				else {
					rc = AddedSome;
				}
			}
			this_row |= src_row;
			setRowBits(sy + dy, this_row);
		}
		if (rc == -1) {
			return AddedNone;
		}
		if (rc != AddedNone) {
			_hash = H_DIRTY;
		}
		return (byte) rc;
	}

}
