package com.privavik.eclipse.core.ui.console;

import com.privavik.eclipse.core.CommonCore;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.ui.DebugUITools;

/**
 * Runtime process meant to run under a CustomConsoleLaunch. It withholds its streams proxy until a
 * console exists.
 */
public class CustomConsoleProcess extends RuntimeProcess
{

    /**
     * Creates a runtime process, adds it to the launch, and notifies the
     * debug event notification subsystem of its creation.
     *
     * @param launch the containing launch element
     * @param process the underlying <code>Process</code> on the target VM
     * @param name a human-readable label for the process
     * @param attributes a map of process attributes, or <code>null</code>
     */
    public CustomConsoleProcess( ILaunch launch,
                                 Process process,
                                 String name,
                                 Map attributes )
    {
        super( launch, process, name, attributes );
        // Other launch types are only logged, not rejected.
        if ( ! ( launch instanceof CustomConsoleLaunch ) )
        {
            CommonCore
                    .getDefault()
                    .log( "CustomConsoleProcess should be launch only by CustomConsoleLaunch" );
        }
    }

    /**
     * CustomConsoleColorProvider bypasses this check through getCustomConsoleStreamsProxy().
     */
    @Override
    public IStreamsProxy getStreamsProxy()
    {
        // only expose the streams proxy once a console exists for this process
        return DebugUITools.getConsole(this)==null?null:super.getStreamsProxy();
    }
    
    /**
     * Returns the underlying proxy whether or not a console exists yet.
     */
    public IStreamsProxy getCustomConsoleStreamsProxy(){
        return super.getStreamsProxy();
    }

}
