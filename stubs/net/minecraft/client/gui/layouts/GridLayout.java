// Stand-in for Minecraft's GridLayout: children placed in rows and columns; arrangeElements positions them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class GridLayout implements LayoutElement {
	private final List<Cell> cells = new ArrayList<>();
	private int x;
	private int y;
	private int width;
	private int height;
	private int rowSpacing;
	private int columnSpacing;

	public GridLayout() {
		this(0, 0);
	}

	public GridLayout(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public GridLayout rowSpacing(int spacing) {
		this.rowSpacing = spacing;
		return this;
	}

	public GridLayout columnSpacing(int spacing) {
		this.columnSpacing = spacing;
		return this;
	}

	public <T extends LayoutElement> T addChild(T child, int row, int column) {
		this.cells.add(new Cell(child, row, column));
		return child;
	}

	public RowHelper createRowHelper(int columns) {
		return new RowHelper(columns);
	}

	public void visitWidgets(Consumer<AbstractWidget> consumer) {
		// Only direct widget children are visited here; Minecraft's layouts also pass on the
		// widgets inside nested layouts.
		for(Cell cell : this.cells)
			if(cell.child instanceof AbstractWidget widget)
				consumer.accept(widget);
	}

	/** Places the children: each column as wide as its widest child, each row as high as its highest, with the spacing between. */
	public void arrangeElements() {
		int rows = 0;
		int columns = 0;
		for(Cell cell : this.cells) {
			rows = Math.max(rows, cell.row + 1);
			columns = Math.max(columns, cell.column + 1);
		}
		int[] columnWidth = new int[columns];
		int[] rowHeight = new int[rows];
		for(Cell cell : this.cells) {
			columnWidth[cell.column] = Math.max(columnWidth[cell.column], cell.child.getWidth());
			rowHeight[cell.row] = Math.max(rowHeight[cell.row], cell.child.getHeight());
		}
		for(Cell cell : this.cells) {
			int cellX = this.x;
			for(int i = 0; i < cell.column; i++)
				cellX += columnWidth[i] + this.columnSpacing;
			int cellY = this.y;
			for(int i = 0; i < cell.row; i++)
				cellY += rowHeight[i] + this.rowSpacing;
			cell.child.setPosition(cellX, cellY);
		}
		this.width = 0;
		for(int i = 0; i < columns; i++)
			this.width += columnWidth[i] + (i > 0 ? this.columnSpacing : 0);
		this.height = 0;
		for(int i = 0; i < rows; i++)
			this.height += rowHeight[i] + (i > 0 ? this.rowSpacing : 0);
	}

	@Override
	public void setX(int x) {
		this.x = x;
	}

	@Override
	public void setY(int y) {
		this.y = y;
	}

	@Override
	public int getX() {
		return this.x;
	}

	@Override
	public int getY() {
		return this.y;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	private record Cell(LayoutElement child, int row, int column) {
	}

	/** Adds children row by row: each fills the next cell, starting a new row after the last column. */
	public final class RowHelper {
		private final int columns;
		private int index;

		RowHelper(int columns) {
			this.columns = columns;
		}

		public <T extends LayoutElement> T addChild(T child) {
			return this.addChild(child, 1);
		}

		public <T extends LayoutElement> T addChild(T child, int occupiedColumns) {
			int row = this.index / this.columns;
			int column = this.index % this.columns;
			if(column + occupiedColumns > this.columns) {
				row++;
				column = 0;
				this.index = row * this.columns;
			}
			this.index += occupiedColumns;
			// The span only advances the index here; unlike Minecraft, the child is sized into its
			// first column alone, without spanning.
			return GridLayout.this.addChild(child, row, column);
		}
	}
}
