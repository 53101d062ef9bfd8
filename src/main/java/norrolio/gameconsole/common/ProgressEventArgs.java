/*
 * Event payload carrying one integer progress value. equals and hashCode use only that value, so
 * events with equal progress are equal, and a subclass instance can equal a base one.
 */
package norrolio.gameconsole.common;

public class ProgressEventArgs extends EventArgs {

	private int mProgress;
	
	public ProgressEventArgs(int totalProgress)
	{
		setProgress(totalProgress);
	}
	
	private void setProgress(int totalProgress)
	{
		mProgress = totalProgress;
	}

	@Override
	public boolean equals(Object o) {
		
		return (o instanceof ProgressEventArgs &&
				mProgress == ((ProgressEventArgs)o).mProgress);
	}
	
	@Override
	public int hashCode() {
		return mProgress;
	}
	
	public int getProgress()
	{
		return mProgress;
	}
}
