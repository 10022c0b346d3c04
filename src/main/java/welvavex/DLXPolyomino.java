/*
 * Builds and solves an exact-cover matrix whose columns are the grid's usable cells and whose rows
 * are polyomino placements, to split the grid into random jigsaw blocks or killer or kenken cages.
 * The constructor reads preferences, picks symmetries, then runs passes that add placement rows,
 * each joining a placement with its symmetric copies. For killer and kenken, rows also carry
 * weighted count nodes that bound the cells given to each cage-size group and to diagonal pieces.
 * Between passes it marks cells with too few rows and blocks crowded ones, so the next pass
 * targets only scarce cells. run() shuffles and searches, and the first solution found is written
 * to the grid as constraints by storeSolution.
 */
package welvavex;

import java.util.Collection;
import java.util.Iterator;

public class DLXPolyomino extends DLX implements Runnable
{
	public final GridModel grid;
	public final String dstCollectionId;
	/**
	 * Indexed [x][y]; an entry is null where the grid has no cell or the cell is void, so readers
	 * must check for null.
	 */
	public CellColumn [][] cellsMatrix;
	/**
	 * Compact list of the same columns in row-major order; its length is the usable cell count.
	 */
	public CellColumn [] cellsColList;
	/**
	 * Single column under which every PolyNode row head is linked.
	 */
	final PolyColumn polyColumn = new PolyColumn();
	/**
	 * Cage sizes allowed for killer and kenken; it stays null for jigsaw, which lets every size in
	 * the size loop pass.
	 */
	public MyBitSet allCageSizes;
	/**
	 * Parallel arrays with one slot per pair in the cages-per-cells data; a slot stays null when
	 * that group is unselected, banned or unconstrained.
	 */
	public MyBitSet [] coverCageSizes;
	public AtMostNColumn [] coverMaxColumns;
	public AtLeastNColumn [] coverMinColumns;
	/**
	 * Bounds on the total diagonal weight carried by the chosen rows; each is created only when
	 * its limit can bind.
	 */
	public AtMostNColumn maxDiagColumn;
	public AtLeastNColumn minDiagColumn;

	/**
	 * Per-pass sampling budget: on pass nl, sizes with many orientations keep placements at a rate
	 * near this value times nl over their count.
	 */
	public int averageRowsForLargePolys = 18;
	/**
	 * After a pass, a cell column with fewer rows than this is scarce and drives the next pass; a
	 * column with more than maxRowsPerCol rows is blocked for later passes.
	 */
	public static final int minRowsPerCol = 10;
	public static final int maxRowsPerCol = 250;
	public static final int moreRowsForCorners = 5;
	public static final int moreRowsForSides = 5;
	public static final int moreRowsForSymmetries = 15;

	// pairs of cage-size bits and ((min << 8) + max) percentages of cells
	public static final int [] defaultKillerData =
	{
		2,		5,
		4,		3905,
		8,		3132,
		16,		1325,
		32,		20,
		1984,	15,
	};

	public DLXPolyomino(GridModel grid, String dstCollectionId, Collection voidCells)
	{
		this.grid = grid;
		this.dstCollectionId = dstCollectionId;
		// Jigsaw mode is chosen by the destination's builder type, not by its id.
		jigsawBlocks = (ConstraintsBuilder.getBuilder(dstCollectionId)
						instanceof GridModel.ExactCoverBuilder);
		kenkenCages = this.dstCollectionId.equals("kenken");

		String prefix = (jigsawBlocks ? "jigsaw."
					  : (kenkenCages ? "kenken." : "killer."));
		int i, j, k;

		// Jigsaw blocks cover the whole grid, so void cells are ignored; an empty collection is
		// treated like none.
		if (jigsawBlocks)
			voidCells = null;
		if ((voidCells != null) && voidCells.isEmpty())
			voidCells = null;
		maxSolutions = 1;

		int gridCellCount = grid._cells.length;
		int numCells = grid._numCells;
		int gridSize = grid._gridSize;
		OverlappingVariant variant = grid._overlapVariant;
		CellModel cell;

		int width = grid._gridWidth;
		int height = grid._gridHeight;
		int symmetryBits;
		int minCageSize, maxCageSize;
		int minDiagCells, maxDiagCells;
		float factor;

		// Index 0 of every symmetry array is the identity, so numSymmetries is one plus the number
		// of chosen symmetries.
		numSymmetries = 1;
		symmetries = null;
		// Symmetries are chosen only when no void cells are given; otherwise only the usable cell
		// count shrinks.
		if (voidCells != null)
			numCells -= voidCells.size();
		else
		{
			int bitsMask;
			int defaultBits;

			// Jigsaw allows bits 1 to 5 by default, with bit 0 excluded; the other modes allow
			// bits 0 to 8.
			if (jigsawBlocks)
			{
				bitsMask = 0x3f;
				defaultBits = 0x3f & ~(1<<0);
			}
			else
				bitsMask = defaultBits = 0x1ff;

			String name = prefix + "symmetries";
			symmetryBits = Prefs.getInt(name, defaultBits) & bitsMask;
			// A stored value with no allowed bit left is dropped from the preferences and the
			// default is restored.
			if (symmetryBits == 0)
			{
				Prefs.remove(name);
				symmetryBits = defaultBits;
			}
			if (width != height)
			{
				// remove not allowed symmetries
				symmetryBits &= ~((1<<4)+(1<<5)+(1<<7)+(1<<8)+(1<<9));
			}

			// remove not allowed symmetries
			if ((variant != null) && (variant._selfSymmetries != 0xfe))
			{
				// Each remaining bit is kept only if its symmetry is a subset of the variant's
				// self-symmetries; a variant whose value is 0xfe keeps them all.
				for (i = MyNumSet.lowest(symmetryBits); i >= 0;
						i = MyNumSet.next(symmetryBits, i+1))
				{
					if (!MyTransform.SymmetriesInfos[i].symmetry.subsetOf(
								variant._selfSymmetries))
					{
						// bit must be removed
						symmetryBits &= ~(1<<i);
					}
				}
			}

			// A random subset of the allowed bits becomes the symmetries applied to every
			// placement.
			symmetries = MyTransform.chooseRandomSymmetries(symmetryBits);
			numSymmetries += symmetries.count();
		}

		// Marks cells that no placement may cover: first the missing or void cells, and after each
		// pass the cells with too many rows.
		MyBitMap blockedPolys = null;
		if ((voidCells != null) || grid.hasVoidCells())
			blockedPolys = MyBitMap.createBitMap(width, height);

		cellsMatrix = new CellColumn [width] [height];
		cellsColList = new CellColumn [numCells];
		int cellIndex;
		// Walks the cells in row-major order with i as column and j as row, so k fills
		// cellsColList in the same order.
		for (i = 0, j = 0, k = 0, cellIndex = 0; cellIndex < gridCellCount; cellIndex++)
		{
			cell = grid._cells[cellIndex];
			if ((cell == null) ||
				((voidCells != null) && voidCells.contains(cell)))
			{
				// set blockedPolys bit corresponding to cell
				blockedPolys.setBit(i, j);
			}
			else
			{
				// add cell
				cellsMatrix[i][j] = (cellsColList[k++] =
										new CellColumn(cell));
			}

			// Wraps to the next row after width cells.
			if (++i == width)
			{
				i = 0;
				j++;
			}
		}

		byte [] nodeBounds = new byte [4];
		byte [][] symBounds = null;
		MyBitMap polyMap = null;
		MyBitMap rectangles = null;
		MyBitSet symPolys = null;
		MyTransform [] symTransforms = null;
		byte [] symPoint = null;

		// polyMap holds the current placement and its symmetric copies, and is needed whenever
		// placements are tested against other bitmaps.
		if ((symmetries != null) || (blockedPolys != null))
			polyMap = MyBitMap.createBitMap(width, height);
		if (symmetries != null)
		{
			// rectangles records top-left corners already reached as a symmetric copy of a filled
			// rectangle, so that rectangle is not added twice.
			rectangles = MyBitMap.createBitMap(width, height);
			symPolys = new MyBitSet();
			symPoint = new byte [2];
			symTransforms = new MyTransform [numSymmetries];
			symBounds = new byte [numSymmetries][4];

			// set 1st symmetry kind
			symTransforms[0] = new MyTransform((byte)0, width, height);

			// chosen symmetry kinds
			for (i = 1, j = symmetries.lowest();
				 i < symTransforms.length;
				 i++, j = symmetries.next(j+1))
			{
				symTransforms[i] = new MyTransform((byte)j, width, height);
			}
		}

		int maxSize;

		// Jigsaw pieces all have gridSize cells and use jigsaw.compactness; the budget grows by
		// half per size from 9 on, so gridSize 9 without symmetries goes 125, 250, then 375.
		if (jigsawBlocks)
		{
			minCageSize = maxCageSize = gridSize;
			maxSize = Prefs.getInt("jigsaw.compactness", 40);
			minDiagCells = maxDiagCells = 0;
			averageRowsForLargePolys = 125;
			if (symmetries == null)
				averageRowsForLargePolys <<= 1;
			for (i = 9; i <= gridSize; i++)
				averageRowsForLargePolys += averageRowsForLargePolys >> 1;
		}
		else
		{
			// Percent preferences are scaled by (min(gridSize,10)-1)/100, and diagonal percentages
			// by the usable cell count; for gridSize 9, a minimum of 20 gives 1 + floor(0.08*20) =
			// 2 cells.
			factor = (float)Math.min(gridSize, 10) - 1;
			factor *= 0.01F;
			float casesFactor = numCells * 0.01F;
			maxSize = Prefs.getInt(prefix+"compactness", 50);

			minCageSize = Prefs.getInt(prefix+"cage-size.min", kenkenCages ? 0 : 20);
			maxCageSize = Prefs.getInt(prefix+"cage-size.max", 75);
			minDiagCells = Prefs.getInt(prefix+"diagonal-cages.min", 0);
			maxDiagCells = Prefs.getInt(prefix+"diagonal-cages.max", 0);

			minCageSize = 1 + (int)Math.floor(factor * minCageSize);
			maxCageSize = 1 + (int)Math.ceil(factor * maxCageSize);
			minDiagCells = Math.round(casesFactor * minDiagCells);
			maxDiagCells = Math.round(casesFactor * maxDiagCells);

			// The allowed sizes start as the full scaled range and are trimmed below by banned
			// groups.
			allCageSizes = new MyBitSet();
			allCageSizes.setRange(minCageSize, maxCageSize+1);

			// Each pair is a size mask and a word with the min percent in bits 8-15 and the max
			// percent in the low byte; for 81 cells, 3905 means 15% and 65%, giving minCount
			// round(12.15) = 12 and maxCount round(52.65) = 53 cells.
			int [] cagesPerCells = (int [])Prefs.get(prefix+"cages-per-cells",
						defaultKillerData);
			int cagesPerCellsLength = cagesPerCells.length / 2;
			int cageSizes;
			int maxCount, minCount;

			coverCageSizes = new MyBitSet [cagesPerCellsLength];
			coverMaxColumns = new AtMostNColumn [cagesPerCellsLength];
			coverMinColumns = new AtLeastNColumn [cagesPerCellsLength];

			for (i = j = 0; i < cagesPerCellsLength; i++)
			{
				cageSizes = cagesPerCells[j++] & allCageSizes._bits;
				minCount = cagesPerCells[j++];
				if (cageSizes == 0)
				{
					// no cage size this kind is selected
					continue;
				}
				maxCount = Math.round(casesFactor * (minCount & 0xff));
				if (maxCount == 0)
				{
					// the cage size is banned
					allCageSizes.minusSet(cageSizes);
					continue;
				}
				minCount = Math.round(casesFactor * ((minCount >> 8) & 0xff));
				// Bounds that cannot bind, with no minimum and a maximum of at least all cells,
				// create no column.
				if ((minCount <= 0) && (maxCount >= numCells))
					continue;
				coverCageSizes[i] = new MyBitSet(cageSizes);
				// With a single size, the counts are rounded to whole cages, min down and max up
				// to multiples of the size; with size 2, 12 stays 12 and 53 becomes 54.
				if (coverCageSizes[i].count() == 1)
				{
					// combination of one cage size
					// fix minCount and maxCount
					cageSizes = coverCageSizes[i].lowest();
					minCount -= (minCount % cageSizes);
					int remainder = maxCount % cageSizes;
					if (remainder != 0)
						maxCount += (cageSizes - remainder);
				}
				// Count nodes added later charge cell totals against these limits.
				if (maxCount < numCells)
					coverMaxColumns[i] = new AtMostNColumn(maxCount);
				if (minCount > 0)
					coverMinColumns[i] = new AtLeastNColumn(minCount);
			}

			// When every size is banned, the size preferences are reset so the next attempt uses
			// defaults, and construction fails.
			if (allCageSizes.isEmpty())
			{
				Prefs.remove(prefix+"cage-size.min");
				Prefs.remove(prefix+"cage-size.max");
				Prefs.remove(prefix+"cages-per-cells");
				throw new IllegalArgumentException(
						"Invalid cage sizes have been reset to defaults");
			}
			// The scan range narrows to the sizes actually allowed.
			minCageSize = allCageSizes.lowest();
			maxCageSize = allCageSizes.highest();
			// Diagonal columns exist only for a positive maximum; with maxDiagCells at 0, every
			// shape whose getIsland(9) value is above 0 is skipped later.
			if (maxDiagCells > 0)
			{
				if (maxDiagCells < numCells)
					maxDiagColumn = new AtMostNColumn(maxDiagCells);
				if (minDiagCells > 0)
					minDiagColumn = new AtLeastNColumn(minDiagCells);
			}
		}

		// compute max run time
		double compactness = maxSize * 0.01;
		// The run-time limit grows with cell count and largest cage; a 9x9 jigsaw gives 2000 +
		// 30*81*9 = 23870.
		maxRunTime = 2000L + 30L * gridCellCount * maxCageSize;

		int nc, nc2;
		CellColumn cellColumn;
		int maxPolys;
		boolean rectangular;
		int isleSize;
		MyBitMap minRows = null;

		// Each pass nl adds rows; from the second pass on, only placements touching a scarce cell
		// and avoiding blocked cells are kept, and the sampling budget grows with nl.
		for (int nl = 1; nl <= gridSize; nl++)
		{
			for (int pieceSize = minCageSize; pieceSize <= maxCageSize; pieceSize++)
			{
				if (allCageSizes == null)
					;
				else if (!allCageSizes.contains(pieceSize))
					continue;

				double square = Math.sqrt(pieceSize);
				double limit = pieceSize * compactness;

				// create all the requested polyominoes
				Polyomino [] polys = Polyomino.getOriginalPolyominoes(pieceSize);
				// Eight orientations per shape; this count decides whether random sampling
				// applies.
				maxPolys = polys.length * 8;

				for (int n = polys.length; --n >= 0; )
				{
					Polyomino poly = polys[n];

					// Compactness test: the summed distance of height and width from sqrt(size)
					// must not exceed size*maxSize/100; for size 9 at 40, the limit 3.6 rejects a
					// 1x9 strip (2+6=8) but keeps a 2x5 box (1+2=3).
					if ((maxSize < 100) && (pieceSize > 2)
					&&	(Math.abs(poly._height - square)
						 + Math.abs(poly._width - square) > limit))
					{
						// bounding rectangle is not compact enough
						continue;
					}
					// A shape whose getIsland(9) value exceeds maxDiagCells, or a non-rectangular
					// one for which hasIslandSmaller(8, minCageSize) holds, is dropped in all
					// orientations.
					rectangular = poly.isFilledRect();
					isleSize = poly.getIsland(9);
					if ((isleSize > maxDiagCells)
					||	(!rectangular && poly.hasIslandSmaller(8, minCageSize)))
					{
						continue;
					}

					// Each orientation is placed at every position where its N-by-M box fits.
					for (int t = 0; t < 8; t++)
					{
						Polyomino p = polys[n].getTransformedPolyomino(t);
						int N = p._height;
						int M = p._width;

						// The bitmap is cleared per orientation, since recorded corners only match
						// rectangles of this orientation.
						if (rectangular && (rectangles != null))
						{
							// clear rectangles bitmap
							rectangles.clear();
						}
						for (i = 0; i <= height - N; i++)
						{
							// A non-rectangular shape placed on an edge or corner is tested with
							// hasIslandSmaller, using a code chosen by which edges it touches, and
							// is rejected when the test holds.
							if (!rectangular)
							{
								if ((i == 0) && p.hasIslandSmaller(
										4, minCageSize))
								{
									continue;
								}
								if ((i == height - N) && p.hasIslandSmaller(
										6, minCageSize))
								{
									continue;
								}
							}
							for (j = 0; j <= width - M; j++)
							{
								if (!rectangular)
								{
									if (j == 0)
									{
										if (p.hasIslandSmaller(7, minCageSize))
											continue;
										if ((i == 0) && p.hasIslandSmaller(
												0, minCageSize))
										{
											continue;
										}
										if ((i == height - N) && p.hasIslandSmaller(
												3, minCageSize))
										{
											continue;
										}
									}

									if (j == width - M)
									{
										if (p.hasIslandSmaller(5, minCageSize))
											continue;
										if ((i == 0) && p.hasIslandSmaller(
												1, minCageSize))
										{
											continue;
										}
										if ((i == height - N) && p.hasIslandSmaller(
												2, minCageSize))
										{
											continue;
										}
									}
								}

								// Set when a copy reaches the end of case 0; such a placement is
								// exempt from random sampling.
								boolean computeByDiagonal = false;

								// Bounds are x0, y0, x1, y1 with exclusive ends, and are used to
								// compute each copy's bounds into symBounds.
								nodeBounds[0] = (byte)j;
								nodeBounds[1] = (byte)i;
								nodeBounds[2] = (byte)(j + M);
								nodeBounds[3] = (byte)(i + N);

								if (polyMap != null)
								{
									// Stamps the placement at (j, i); the minRows test applies
									// only from pass 2 on, since minRows is null before.
									polyMap.copyBits(p, j, i);

									// if no scarce position
									// is included
									// skip this polyomino
									if (minRows != null)
										if (!polyMap.intersects(minRows))
											continue;

									// if polyomino covers a blocked
									// cell skip this polyomino
									if (blockedPolys != null)
										if (polyMap.intersects(blockedPolys))
											continue;
								}

								// nc counts the placement plus each symmetric copy that gets its
								// own cells.
								nc = 1;
								if (symTransforms != null)
								{
									if ((rectangular) && rectangles.contains(j, i))
									{
										// symmetrical position of this rectangle
										// has been present
										continue;
									}
									symPolys.clear();

									// Testing stops at the first copy that rejects the placement.
									int ignore = 0;
									for (int sx = 1;
										 (sx < symTransforms.length) && (ignore == 0);
										 sx++)
									{
										Polyomino symPoly = p.getTransformedPolyomino(
												symTransforms[sx]._kind);
										boolean addPoly = false;

										// Result 0 adds the copy for a non-rectangular shape not
										// symmetric under this kind; otherwise it sets
										// computeByDiagonal, except in killer or kenken with one
										// symmetry of kind below 3. Result 1 rejects rectangles
										// and adds other copies, and result 2 always adds the
										// copy.
										switch (symTransforms[sx]
												.testTransformBounds(nodeBounds,
													symBounds[sx]))
										{
										case 0:
											if (!rectangular &&
												!p.isSelfSymmetric(
														symTransforms[sx]._kind))
											{
												addPoly = true;
												break;
											}
											if (!jigsawBlocks
											&&	(symTransforms.length <= 2)
											&&	(symTransforms[sx]._kind < 3))
											{
												break;
											}
											computeByDiagonal = true;
											break;

										case 1:
											if (rectangular)
											{
												ignore = 1;
												break;
											}
											addPoly = true;
											break;
										case 2:
											addPoly = true;
											break;
										}

										if (addPoly)
										{
											// Merging the copy into polyMap: a result of 1 rejects
											// the placement; 2 records the copy, counts it in nc,
											// and rejects the placement if the merged cells hit a
											// blocked cell.
											switch (polyMap.addBits(symPoly,
												symBounds[sx][0], symBounds[sx][1]))
											{
											case 1:
												ignore = 1;
												break;

											case 2:
												symPolys.add(sx);
												nc++;
												if ((blockedPolys != null)
												&&	polyMap.intersects(blockedPolys))
												{
													ignore = 1;
												}
												break;
											}
										}
									}

									if (ignore != 0)
										continue;
								}

								// Sampling for sizes with over 30 orientations keeps a placement
								// when nextInt(maxPolys) is at most averageRowsForLargePolys*nl;
								// with maxPolys 200 on pass 1, 19 of 200 values keep it.
								if (!computeByDiagonal
								&&	(maxPolys > 30)
								&&	(maxPolys > averageRowsForLargePolys * nl)
								&&	(WelvaVex.random.nextInt(maxPolys) > averageRowsForLargePolys * nl))
								{
									continue;
								}

								// nc2 is the total number of cells the row covers, copies
								// included, and is the weight charged to the count columns.
								nc2 = nc * pieceSize;

								if (coverCageSizes != null)
								{
									int index;
									// Skips the placement if by itself it would exceed the
									// curCount of any at-most column for its size group.
									for (index = 0; index < coverCageSizes.length; index++)
									{
										if ((coverMaxColumns[index] != null)
										&&	coverCageSizes[index].contains(pieceSize)
										&&	(nc2 > coverMaxColumns[index].curCount))
										{
											break;
										}
									}
									if (index < coverCageSizes.length)
										continue;
								}

								// The diagonal weight scales with the copies too and must fit the
								// maximum.
								int diagCells = nc * isleSize;
								if (diagCells > maxDiagCells)
									continue;

								// row head shared by the cells of this polyomino
								// and of its symmetrical copies
								PolyNode row = null;

								// now, fill all the columns of the cells
								// of this polyomino with this row
								for (int l = 0; l < N; l++)
								{
									for (int ll = 0; ll < M; ll++)
									{
										if (!p.contains(ll, l))
											continue;
										// Original cell at column j+ll, row i+l.
										cellColumn = cellsMatrix[j+ll][i+l];

										// The row head and its count nodes are created once, on
										// the first cell, so every cell node of this placement and
										// its copies shares one row.
										if (row == null)
										{
											row = new PolyNode(nc, pieceSize);

											if (coverCageSizes != null)
											{
												for (int index = 0; index < coverCageSizes.length; index++)
												{
													if ((coverCageSizes[index] == null)
													||	!coverCageSizes[index].contains(pieceSize))
													{
														continue;
													}
													if (coverMaxColumns[index] != null)
														new CountNode(coverMaxColumns[index], row, nc2);
													if (coverMinColumns[index] != null)
														new CountNode(coverMinColumns[index], row, nc2);
												}
											}
											if (diagCells > 0)
											{
												if (maxDiagColumn != null)
													new CountNode(maxDiagColumn, row, diagCells);
												if (minDiagColumn != null)
													new CountNode(minDiagColumn, row, diagCells);
											}
										}

										// symmetryId 0 marks the original cell, and copy o gets
										// the image of the same cell under transform o, so
										// storeSolution can split the row back into separate
										// cages.
										new CellNode(cellColumn, row, pieceSize, 0);
										if ((symmetries != null)
										&&	!symPolys.isEmpty())
										{
											for (int o = 1; o < symTransforms.length; o++)
											{
												if (symPolys.contains(o))
												{
													symPoint = symTransforms[o].transformPoint(j+ll, i+l, symPoint);
													cellColumn = cellsMatrix[symPoint[0]][symPoint[1]];
													new CellNode(cellColumn, row, pieceSize, o);
												}
											}
										}
									}
								}

								// On the first pass only, corners of rectangular copies with the
								// placement's width are recorded, so those positions are skipped
								// later in this orientation.
								if ((symTransforms != null)
								&&	rectangular
								&&	!symPolys.isEmpty()
								&&	(nl == 1))
								{
									for (int sx = 1; sx < symTransforms.length; sx++)
									{
										if (symPolys.contains(sx))
										{
											// A copy with a different width is a turned rectangle
											// and would not match later placements of this
											// orientation.
											if ((symBounds[sx][2] - symBounds[sx][0]) != M)
												continue;
											rectangles.setBit(symBounds[sx][0], symBounds[sx][1]);
										}
									}
								}

							} // for j
						} // for i
					} // for t
				} // for n
			} // for pieceSize

			// fill minRows matrix
			if (minRows == null)
				minRows = MyBitMap.createBitMap(width, height);
			else
				minRows.clear();
			// Created here if needed, so crowded cells can be blocked for the next pass.
			if (blockedPolys == null)
				blockedPolys = MyBitMap.createBitMap(width, height);
			// The lowest row count over all usable cells, used by the jigsaw stop test.
			int minRowsFound = Integer.MAX_VALUE;
			for (i = 0; i < height; i++)
			{
				for (j = 0; j < width; j++)
				{
					if ((cellColumn = cellsMatrix[j][i]) == null)
						continue;
					if (cellColumn.numRows < minRowsFound)
						minRowsFound = cellColumn.numRows;
					if (cellColumn.numRows < minRowsPerCol)
						minRows.setBit(j, i);
					else if (cellColumn.numRows > maxRowsPerCol)
						blockedPolys.setBit(j, i);
				}
			}
			// Stops when no cell is scarce, or for jigsaw when the lowest count is high enough for
			// this pass: with minRowsFound 6 on pass 5, 12 > 10 and 11 > 10, so it stops.
			if (minRows.isEmpty()
			||	((jigsawBlocks) && ((2*minRowsFound) > minRowsPerCol)
							&& ((minRowsFound+nl) > minRowsPerCol)))
			{
				// all cells have enough rows
				break;
			}

			// From pass 2 on, cells near scarce cells are unblocked so new placements can reach
			// them: a square of radius nl for jigsaw, otherwise the four usable neighbours.
			if (nl > 1)
			{
				// unblock the cells around scarce cells
				for (i = 0; i < height; i++)
				{
					for (j = 0; j < width; j++)
					{
						if ((cellColumn = cellsMatrix[j][i]) == null)
							continue;
						if (cellColumn.numRows < minRowsPerCol)
						{
							if (jigsawBlocks)
							{
							blockedPolys.clearRect(j-nl, i-nl, j+nl+1, i+nl+1);
							}
							else
							{
								if ((j > 0)
								&& (cellsMatrix[j-1][i] != null))
									blockedPolys.clearBit(j-1, i);
								if ((j < (width-1))
								&& (cellsMatrix[j+1][i] != null))
									blockedPolys.clearBit(j+1, i);
								if ((i != 0)
								&& (cellsMatrix[j][i-1] != null))
									blockedPolys.clearBit(j, i-1);
								if ((i != (height-1))
								&& (cellsMatrix[j][i+1] != null))
									blockedPolys.clearBit(j, i+1);
							}
						}
					}
				}
			}

			// Needed from pass 2 on for the minRows test even without symmetries or blocked cells;
			// later passes then try at most four sizes from the minimum.
			if (polyMap == null)
				polyMap = MyBitMap.createBitMap(width, height);

			// select pieces sizes for the next case
			if (maxCageSize - minCageSize > 3)
				maxCageSize = minCageSize + 3;
		}
	}

	/**
	 * Column for one usable cell; cell links it back to the model for storeSolution.
	 */
	public class CellColumn extends Column
	{
		CellModel cell;

		public CellColumn(CellModel cell)
		{
			super(true);	// CellColumn
			this.cell = cell;
		}
	} // CellColumn subclass

	/**
	 * Holds every row head; its cover and uncover overrides return false without changing any
	 * links.
	 */
	private class PolyColumn extends Column
	{
		PolyColumn()
		{
			super(false);	// PolyColumn
		}

		@Override
		public boolean cover(byte cover, Node chosenRow)
		{
			return false;
		}

		@Override
		public boolean uncover(Node chosenRow)
		{
			return false;
		}

	} // PolyColumn subclass

	/**
	 * Row head for one placement and its copies; numCages is nc and polySize is the piece size.
	 */
	public class PolyNode extends RowHead
	{
		final int numCages;
		final int polySize;

		public PolyNode(int numCages, int polySize)
		{
			super(polyColumn);	// PolyNode
			this.numCages = numCages;
			this.polySize = polySize;
		}

	} // PolyNode subclass

	/**
	 * Node in a cell column; numCells is the piece size and symmetryId the index of the transform
	 * that produced this cell.
	 */
	public class CellNode extends Node
	{
		final int numCells;
		final int symmetryId;

		public CellNode(Column c, RowHead r, int numCells, int symmetryId)
		{
			super(c, r);
			this.numCells = numCells;
			this.symmetryId = symmetryId;
		}

	} // CellNode subclass

	/**
	 * Only the first solution is written to the grid; later ones still reach the base handler.
	 */
	protected void fireFoundSolution()
	{
		if (numSolutions == 1)
			storeSolution();

		super.fireFoundSolution();
	}

	/**
	 * Turns the rows in solutionStack into constraints, one per symmetryId per row, since copies
	 * share a row head but form separate cages.
	 */
	private void storeSolution()
	{
		int gridSize = grid._gridSize;
		int eachOneSum = grid._eachOneSum;

		// remove old givens
		grid.removeGivens();

		int builderFlags =
				ConstraintsBuilder.getBuilder(dstCollectionId).flags;
		String kind = null;
		if (jigsawBlocks)
		{
			// For jigsaw, bit 3 of the flags is cleared, bit 0 is set and the kind is "jigsaw".
			builderFlags = (builderFlags & 0xfff7) | 1;
			kind = "jigsaw";
		}
		ConstraintsCollection collection;
		try
		{
			collection =
					grid.rebuildConstraintsCollection(dstCollectionId,
														builderFlags, kind);
		}
		catch (GridModel.DesignException e)
		{
			// On a design failure the solution is not stored, though the givens have already been
			// removed.
			return;
		}
		collection.removeAllConstraints(false);
		boolean multicolored = collection.isColored();
		AbstractConstraint constraint;
		AbstractConstraint [] constraints = new AbstractConstraint [numSymmetries];
		Node node;
		Node row;
		int nextID = 1;
		int symmetryID;

		for (StackEntry entry = solutionStack; entry != null; entry = entry.next)
		{
			row = entry.row;
			node = row;
			// Walks the row's circular right links from the head back to it; the head and the
			// count nodes add no cells.
			do
			{
				if (node instanceof CellNode)
				{
					symmetryID = ((CellNode)node).symmetryId;
					constraint = constraints[symmetryID];
					if (constraint == null)
					{
						// A killer or kenken cage whose size is not gridSize gets a sum scaled
						// from eachOneSum, e.g. 45*3/9 = 15 for a 3-cell cage in a 9-grid;
						// full-size pieces and jigsaw blocks get an EachOneConstraint.
						if (!jigsawBlocks
						&&	(((CellNode)node).numCells != gridSize))
						{
							int sum = (eachOneSum *
										   ((CellNode)node).numCells) / gridSize;
							constraint = new SumConstraint(grid, sum);
						}
						else
						{
							constraint = new EachOneConstraint(grid);
						}
						// IDs run from 1 in solution order across all rows.
						constraint._id = new Integer(nextID++);
						constraints[symmetryID] = constraint;
						if (multicolored)
							constraint._backgroundColor = grid.getNextColor();
					}
					constraint.addCell(((CellColumn)node.col).cell);
				}
				node = node.right;
			} while (node != row);

			// Constraints are added after each row and their slots cleared, so the next row starts
			// fresh.
			for (symmetryID = 0; symmetryID < numSymmetries; symmetryID++)
			{
				if ((constraint = constraints[symmetryID]) != null)
				{
					collection.addConstraint(constraint);
					constraints[symmetryID] = null;
				}
			}
		}

		collection.sortOnTopLeft();

		// Replacing the blocks collection means the other collections built on blocks are rebuilt;
		// a failure on one is printed and the rest go on.
		if (dstCollectionId.equals("blocks"))
		{
			// rebuild all the other blocks based constraints collections
			Iterator iter = grid._collectionsById.values().iterator();

			while (iter.hasNext())
			{
				ConstraintsCollection other = (ConstraintsCollection)iter.next();
				if ((other != collection) && other.isBlocksBased())
				{
					try
					{
						grid.rebuildConstraintsCollection(other._id,
								other.flags, other.kind);
					}
					catch (Exception exception)
					{
						System.err.println(
							"rebuildConstraintsCollection exception "+exception);
					}
				}
			}
		}

		grid.resetGrid();
	}

	@Override
	public void run()
	{
		// Rows and columns are shuffled, then the search is limited to one solution before the
		// base run.
		shuffleRowsAndColumns();
		maxSolutions = 1;
		super.run();
	}

	/**
	 * Chosen symmetry kinds, null when void cells are given; their bit positions are the transform
	 * kinds used in symTransforms.
	 */
	protected MyBitSet symmetries;
	public int numSymmetries;
	/**
	 * Set once in the constructor from the builder type and the destination id.
	 */
	public final boolean jigsawBlocks;
	public final boolean kenkenCages;

}
