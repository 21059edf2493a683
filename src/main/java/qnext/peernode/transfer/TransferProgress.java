package qnext.peernode.transfer;

public final class TransferProgress
{
	private FileEvent event;
	private int       transferred;
	private int       total;
	private boolean   finished;

	protected void setProgress(int transferred, int total)
	{
		this.transferred = transferred;
		this.total = total;
	}

	protected void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	protected boolean isFinished()
	{
		return this.finished;
	}

	protected int getTransferred()
	{
		return this.transferred;
	}

	protected int getTotal()
	{
		return this.total;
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
