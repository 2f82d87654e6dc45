/*
 * Passes each chunk of process text unchanged into the matching console monitor: error text goes
 * to the error writer and output text to the output writer.
 */
package com.privavik.eclipse.core.ui.console;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

public class DefaultConsoleColorProvider extends CustomConsoleColorProvider
{

    IStreamListener errStreamListener = new IStreamListener()
                                      {
                                          public void streamAppended( String text,
                                                                      IStreamMonitor monitor )
                                          {
                                              // Both listeners lock the same provider instance, so
                                              // at most one append into either writer runs at a
                                              // time.
                                              synchronized ( DefaultConsoleColorProvider.this )
                                              {
                                                  getConsoleErrorStreamWriter()
                                                          .appendText( text );
                                              }
                                          }
                                      };

    IStreamListener outStreamListener = new IStreamListener()
                                      {
                                          public void streamAppended( String text,
                                                                      IStreamMonitor monitor )
                                          {
                                              synchronized ( DefaultConsoleColorProvider.this )
                                              {
                                                  getConsoleOutputStreamWriter()
                                                          .appendText( text );
                                              }
                                          }
                                      };

    /**
     * The listener fields are created once per provider, so repeated connect calls register the
     * same listener objects.
     */
    @Override
    protected IStreamListener getProcessErrorStreamListener()
    {
        return errStreamListener;
    }

    @Override
    protected IStreamListener getProcessOutputStreamListener()
    {
        return outStreamListener;
    }
}
