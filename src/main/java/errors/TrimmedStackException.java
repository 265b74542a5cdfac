package errors;

import java.util.ArrayList;

public final class TrimmedStackException extends IllegalArgumentException
{

    /**
     * Fills the trace as usual, then drops every frame of this class itself, wherever it
     * appears; all other frames keep their order.
     */
    @Override
    public final synchronized Throwable fillInStackTrace()
    {
        super.fillInStackTrace();

        StackTraceElement[] oldStack = this.getStackTrace();
        ArrayList<StackTraceElement> newStack = new ArrayList<>();
        // 过滤掉自身的栈帧
        for(StackTraceElement e: oldStack)
        {
            if(!e.getClassName().equals(OWN_CLASS_NAME)){
                newStack.add(e);
            }
        }

        this.setStackTrace(newStack.toArray(new StackTraceElement[0]));
        return this;
    }

    public static final String OWN_CLASS_NAME
            = TrimmedStackException.class.getName();

    public TrimmedStackException(String msg){
        super(msg);
    }

}
