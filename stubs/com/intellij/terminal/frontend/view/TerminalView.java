/* Stand-in for the IDE Terminal plug-in's TerminalView (see README): one terminal tab, which runs each
   command it is sent with `<shell> -c` in the tab's folder and shows the output as it arrives. */
package com.intellij.terminal.frontend.view;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataKey;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.swing.SwingDispatcherKt;
import org.jetbrains.plugins.terminal.view.TerminalContentChangeEvent;
import org.jetbrains.plugins.terminal.view.TerminalLineIndex;
import org.jetbrains.plugins.terminal.view.TerminalOffset;
import org.jetbrains.plugins.terminal.view.TerminalOutputModel;
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandBlock;
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalShellIntegration;

import javax.swing.*;
import java.awt.*;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commands run one at a time, in the order sent, each as {@code <shell> -c <command>} (the shell from
 * the system property {@code terminal.shell}, default bash) with stderr merged into stdout. The model
 * and the shell-integration events are changed and fired on the EDT only. Disposing the view (its tab
 * closed) kills the running command and drops the queued ones.
 */
public final class TerminalView implements Disposable {
    public static final DataKey<TerminalView> DATA_KEY = DataKey.create("TerminalView");

    private static final Pattern CD = Pattern.compile("cd(?:\\s+(\\S+))?\\s*");
    private static final String ESC = "\u001b";

    private final String shell = System.getProperty("terminal.shell", "bash");
    private final TerminalOutputModel model = new TerminalOutputModel();
    private final OutputModels outputModels = new OutputModels(model);
    private final JTextArea output = new JTextArea();
    private final JScrollPane scroll = new JScrollPane(output);
    private final JTextField input = new JTextField();
    private final JPanel component = new JPanel(new BorderLayout());
    private final CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(
            SupervisorKt.SupervisorJob(null).plus(SwingDispatcherKt.getSwing(Dispatchers.INSTANCE)));
    private final TerminalShellIntegration integration; // null unless the shell is bash
    private final CompletableDeferred<TerminalShellIntegration> shellIntegrationDeferred;
    private final CompletableDeferred<StartupOptions> startupOptionsDeferred;
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Terminal commands");
        t.setDaemon(true);
        return t;
    });
    private volatile String currentDirectory;
    private volatile Process running;
    private volatile boolean disposed;
    private String pendingEscape = "";  // an escape sequence cut off at the end of an output chunk
    private long shownStart, shownEnd;  // the model range the output area shows

    public TerminalView(String workingDirectory) {
        currentDirectory = workingDirectory;
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        input.setFont(output.getFont());
        input.addActionListener(e -> {
            String line = input.getText();
            input.setText("");
            if (!line.isBlank()) execute(line);
        });
        component.add(scroll, BorderLayout.CENTER);
        component.add(input, BorderLayout.SOUTH);
        model.addListener(this, this::show);

        boolean bash = new File(shell).getName().equals("bash");
        integration = bash ? new TerminalShellIntegration() : null;
        shellIntegrationDeferred = bash ? CompletableDeferredKt.CompletableDeferred(integration)
                : CompletableDeferredKt.<TerminalShellIntegration>CompletableDeferred((Job) null);
        startupOptionsDeferred = CompletableDeferredKt.CompletableDeferred(new StartupOptions(List.of(shell)));
    }

    /** The read-only output area above the input line; Enter in the input line runs the line. */
    public JComponent getComponent() { return component; }

    public JComponent getPreferredFocusableComponent() { return input; }

    public OutputModels getOutputModels() { return outputModels; }

    /** Null until the output area has a size. */
    public GridSize getGridSize() {
        Dimension size = scroll.getViewport().getExtentSize();
        if (size.width <= 0 || size.height <= 0) return null;
        FontMetrics metrics = output.getFontMetrics(output.getFont());
        return new GridSize(Math.max(1, size.height / metrics.getHeight()), Math.max(1, size.width / metrics.charWidth('m')));
    }

    /** The folder the next command runs in; a successful {@code cd DIR} changes it. */
    public String getCurrentDirectory() { return currentDirectory; }

    /** Runs on the EDT; cancelled when the tab closes. */
    public CoroutineScope getCoroutineScope() { return coroutineScope; }

    /** Completed at once when the shell is bash, never otherwise. */
    public Deferred<TerminalShellIntegration> getShellIntegrationDeferred() { return shellIntegrationDeferred; }

    public Deferred<StartupOptions> getStartupOptionsDeferred() { return startupOptionsDeferred; }

    public SendTextBuilder createSendTextBuilder() { return new SendTextBuilder(); }

    @Override
    public void dispose() {
        disposed = true;
        queue.shutdownNow();
        kill(running);
        CoroutineScopeKt.cancel(coroutineScope, null);
    }

    private static void kill(Process p) {
        if (p == null) return;
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    /** On the EDT: queue the command (and, with shell integration, add its block). */
    private void execute(String command) {
        if (disposed) return;
        TerminalCommandBlock block = integration == null ? null
                : integration.commandSent(command, currentDirectory, model.getEndOffset());
        try {
            queue.execute(() -> run(command, block));
        } catch (RejectedExecutionException ignored) { // disposed meanwhile
        }
    }

    /** On the queue's thread. */
    private void run(String command, TerminalCommandBlock block) {
        String dir = currentDirectory;
        onEdt(() -> {
            pendingEscape = "";
            TerminalLineIndex last = model.getLastLineIndex();
            boolean atLineStart = model.getStartOfLine(last).equals(model.getEndOffset());
            model.append((atLineStart ? "" : "\n") + label(dir) + " $ " + command + "\n");
            if (block != null) integration.commandStarted(block, dir, model.getEndOffset());
        });
        int exit;
        try {
            ProcessBuilder builder = new ProcessBuilder(shell, "-c", command).directory(new File(dir)).redirectErrorStream(true);
            builder.environment().put("TERM", "xterm-256color");
            Process p = builder.start();
            running = p;
            if (disposed) kill(p);
            p.getOutputStream().close();
            try (Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    String chunk = new String(buf, 0, n);
                    onEdt(() -> output(chunk, block));
                }
            }
            exit = p.waitFor();
        } catch (IOException e) {
            String message = e.getMessage() + "\n";
            onEdt(() -> output(message, block));
            exit = 127;
        } catch (InterruptedException e) {
            return; // disposed
        } finally {
            running = null;
        }
        if (exit == 0) changeDirectory(command, dir);
        int code = exit;
        onEdt(() -> {
            if (block != null) integration.commandFinished(block, code, model.getEndOffset());
        });
    }

    private void onEdt(Runnable r) {
        SwingUtilities.invokeLater(() -> {
            if (!disposed) r.run();
        });
    }

    private static String label(String dir) {
        String home = System.getProperty("user.home");
        return dir.equals(home) || dir.startsWith(home + File.separator) ? "~" + dir.substring(home.length()) : dir;
    }

    /** After a successful {@code cd} or {@code cd DIR}, later commands run in that folder. */
    private void changeDirectory(String command, String dir) {
        Matcher m = CD.matcher(command.trim());
        if (!m.matches()) return;
        String home = System.getProperty("user.home");
        String arg = m.group(1);
        if (arg == null || arg.equals("~")) arg = home;
        else if (arg.startsWith("~/")) arg = home + arg.substring(1);
        File target = new File(arg).isAbsolute() ? new File(arg) : new File(dir, arg);
        try {
            if (target.isDirectory()) currentDirectory = target.getCanonicalPath();
        } catch (IOException ignored) { // keep the old folder
        }
    }

    /**
     * On the EDT: a chunk of a command's output. Carriage returns and escape sequences are dropped,
     * except that a clear-screen sequence (ESC c or ESC[2J) replaces the model's text with what follows.
     */
    private void output(String chunk, TerminalCommandBlock block) {
        String s = pendingEscape + chunk;
        pendingEscape = "";
        StringBuilder text = new StringBuilder();
        boolean cleared = false;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c != '\u001b') {
                if (c != '\r') text.append(c);
                i++;
                continue;
            }
            int end = escapeEnd(s, i);
            if (end < 0) {
                pendingEscape = s.substring(i);
                break;
            }
            String sequence = s.substring(i, end);
            if (sequence.equals(ESC + "c") || sequence.equals(ESC + "[2J")) {
                text.setLength(0);
                cleared = true;
            }
            i = end;
        }
        if (cleared) model.replace(text.toString());
        else if (text.length() > 0) model.append(text.toString());
        if (block != null) integration.outputAdded(block, model.getEndOffset());
    }

    /** End of the escape sequence at i, or -1 when s ends inside it. */
    private static int escapeEnd(String s, int i) {
        if (i + 1 >= s.length()) return -1;
        char kind = s.charAt(i + 1);
        if (kind == '[') { // parameters, then a final byte @..~
            for (int j = i + 2; j < s.length(); j++) {
                char c = s.charAt(j);
                if (c >= '@' && c <= '~') return j + 1;
                if (c < ' ' || c > '?') return j; // malformed: drop what came so far
            }
            return -1;
        }
        if (kind == ']') { // operating-system command, ended by BEL or ESC \
            for (int j = i + 2; j < s.length(); j++) {
                if (s.charAt(j) == '\u0007') return j + 1;
                if (s.charAt(j) == '\u001b') return j + 1 >= s.length() ? -1 : s.charAt(j + 1) == '\\' ? j + 2 : j;
            }
            return -1;
        }
        if (kind == '(' || kind == ')') return i + 3 <= s.length() ? i + 3 : -1; // character set
        return i + 2;
    }

    /** On the EDT: keeps the output area showing the model's text. */
    private void show(TerminalContentChangeEvent event) {
        long start = model.getStartOffset().toAbsolute();
        if (event.isTrimming()) {
            output.replaceRange("", 0, (int) (start - shownStart));
        } else {
            long from = Math.min(event.getOffset().toAbsolute(), shownEnd);
            String added = model.getText(TerminalOffset.of(from), model.getEndOffset()).toString();
            output.replaceRange(added, (int) (from - shownStart), output.getDocument().getLength());
        }
        shownStart = start;
        shownEnd = model.getEndOffset().toAbsolute();
        output.setCaretPosition(output.getDocument().getLength());
    }

    public static final class OutputModels {
        private final TerminalOutputModel regular;

        private OutputModels(TerminalOutputModel regular) { this.regular = regular; }

        public TerminalOutputModel getRegular() { return regular; }
    }

    /** Rows and columns of characters that fit the output area. */
    public static final class GridSize {
        private final int rows;
        private final int columns;

        private GridSize(int rows, int columns) {
            this.rows = rows;
            this.columns = columns;
        }

        public int getRows() { return rows; }

        public int getColumns() { return columns; }
    }

    public static final class StartupOptions {
        private final List<String> shellCommand;

        private StartupOptions(List<String> shellCommand) { this.shellCommand = shellCommand; }

        public List<String> getShellCommand() { return shellCommand; }
    }

    public final class SendTextBuilder {
        private boolean execute;

        private SendTextBuilder() {}

        public SendTextBuilder shouldExecute() {
            execute = true;
            return this;
        }

        /** With shouldExecute the text runs as a command; otherwise it is typed into the input line. */
        public void send(String text) {
            Runnable r = () -> {
                if (execute) execute(text);
                else input.replaceSelection(text);
            };
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeLater(r);
        }
    }
}
