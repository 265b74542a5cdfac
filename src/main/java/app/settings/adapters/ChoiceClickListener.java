/*
 * Records which item the user tapped in a single-choice dialog by writing the dialog's index into
 * a shared AtomicInteger, so a later confirm handler can read the choice, as
 * ShowDialogClickListener does with its own counter.
 */
package app.settings.adapters;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChoiceClickListener implements DialogInterface.OnClickListener
{
    public final AtomicInteger choice;
    public final int which;

    public ChoiceClickListener(AtomicInteger choice, int which)
    {
        this.which = which;
        this.choice = choice;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Every branch, default included, does the same thing: it stores the tapped index. The
        // field only selects the branch, so the result does not depend on it.
        switch (this.which)
        {
            case 0 : 
            {
                choice.set(which);
                
                break;
            }
            case 1 : 
            {
                choice.set(which);
                
                break;
            }
            case 2 : 
            {
                choice.set(which);
                
                break;
            }
            case 3 : 
            {
                choice.set(which);
            
                break;
            }
            default : 
            {
                choice.set(which);
                
                break;
            }
        }
    }
}
