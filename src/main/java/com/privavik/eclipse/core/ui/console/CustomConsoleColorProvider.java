/*
 * Reroutes a process's console output through a subclass. connect registers the subclass's two
 * listeners on the process's real error and output monitors, then gives the console a wrapper
 * proxy whose monitors are this object's own CustomConsoleStreamMonitor pair. Listeners feed text
 * into that pair through the protected writer accessors, so the console shows whatever the
 * listeners choose to append, while input typed into the console is written straight to the real
 * proxy.
 */
package com.privavik.eclipse.core.ui.console;

import java.io.IOException;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.ui.console.ConsoleColorProvider;
import org.eclipse.debug.ui.console.IConsole;

public abstract class CustomConsoleColorProvider extends ConsoleColorProvider
{

    private IProcess fProcess;
    private IConsole fConsole;

    private class StreamsProxy implements IStreamsProxy
    {

        private IStreamsProxy parent;

        public StreamsProxy( IStreamsProxy parent )
        {
            this.parent = parent;
        }

        public CustomConsoleStreamMonitor getErrorStreamMonitor()
        {
            return errStreamMonitor;
        }

        public CustomConsoleStreamMonitor getOutputStreamMonitor()
        {
            return outStreamMonitor;
        }

        public void write( String input ) throws IOException
        {
            parent.write( input );
        }

    }

    private CustomConsoleStreamMonitor errStreamMonitor = new CustomConsoleStreamMonitor();

    private CustomConsoleStreamMonitor outStreamMonitor = new CustomConsoleStreamMonitor();
    private StreamsProxy fStreamsProxy;

    public void connect( IProcess process, IConsole console )
    {
        fProcess = process;
        fConsole = console;

        // The cast means only a CustomConsoleProcess may be passed. getCustomConsoleStreamsProxy
        // is used because that class's getStreamsProxy returns null until a console is registered
        // for the process.
        IStreamsProxy streamsProxy = ( (CustomConsoleProcess) fProcess ).getCustomConsoleStreamsProxy();
        if ( streamsProxy != null && getProcessErrorStreamListener() != null )
        {
            streamsProxy.getErrorStreamMonitor().addListener(
                    getProcessErrorStreamListener() );
        }
        if ( streamsProxy != null && getProcessOutputStreamListener() != null )
        {
            streamsProxy.getOutputStreamMonitor().addListener(
                    getProcessOutputStreamListener() );
        }

        // The wrapper is built even around a null proxy, but the console is connected only when
        // there is a real proxy behind it.
        fStreamsProxy = new StreamsProxy( streamsProxy );
        if ( streamsProxy != null )
        {
            fConsole.connect( fStreamsProxy );
        }
    }

    /**
     * Same wiring as the process variant, for a bare streams proxy; fProcess is left unchanged.
     */
    public void connect( IStreamsProxy streamsProxy, IConsole console )
    {
        fConsole = console;

        if ( streamsProxy != null && getProcessErrorStreamListener() != null )
        {
            streamsProxy.getErrorStreamMonitor().addListener(
                    getProcessErrorStreamListener() );
        }
        if ( streamsProxy != null && getProcessOutputStreamListener() != null )
        {
            streamsProxy.getOutputStreamMonitor().addListener(
                    getProcessOutputStreamListener() );
        }

        fStreamsProxy = new StreamsProxy( streamsProxy );
        if ( streamsProxy != null )
        {
            fConsole.connect( fStreamsProxy );
        }
    }

    public void disconnect()
    {
        fConsole = null;
        fProcess = null;
    }

    /**
     * The writers are the same objects the wrapper proxy returns as monitors, so text appended
     * here is what the console reads.
     */
    protected ICustomConsoleStreamWriter getConsoleErrorStreamWriter()
    {
        return errStreamMonitor;
    }

    protected ICustomConsoleStreamWriter getConsoleOutputStreamWriter()
    {
        return outStreamMonitor;
    }

    protected abstract IStreamListener getProcessErrorStreamListener();

    protected abstract IStreamListener getProcessOutputStreamListener();
}
