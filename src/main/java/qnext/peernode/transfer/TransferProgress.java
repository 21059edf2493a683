/*
 * Pairs a file event with a row and column cell position and a selection flag; each value is
 * stored as given, with no checks, and read back through its matching accessor.
 */
package qnext.peernode.transfer;

public final class TransferProgress
{
	private FileEvent event;
	private int       row;
	private int       column;
	private boolean   selected;

	protected void setCell(int row, int column)
	{
		this.row = row;
		this.column = column;
	}

	protected void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	protected boolean isSelected()
	{
		return this.selected;
	}

	protected int getRow()
	{
		return this.row;
	}

	protected int getColumn()
	{
		return this.column;
	}

	protected FileEvent getEvent()
	{
		return this.event;
	}

	protected void setEvent(FileEvent event)
	{
		this.event = event;
	}
}
