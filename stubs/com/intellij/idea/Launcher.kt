/* Stand-in for the IDE itself (see README): the launcher opens a project folder in a window, loads
 * META-INF/plugin.xml from the class path like the IDE does, and shows the Terminal and the plug-in's
 * tool windows, its settings, its notifications and a read-only editor area. */
package com.intellij.idea

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowContextMenuActionBase
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalTabsManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.intellij.terminal.frontend.view.TerminalAllowedActionsProvider
import com.intellij.terminal.frontend.view.TerminalView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JToolBar
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

object Launcher {
    /** Opens the project folder args[0] (default: the current folder). */
    @JvmStatic
    fun main(args: Array<String>) {
        val dir = File(args.firstOrNull() ?: ".").canonicalFile
        SwingUtilities.invokeLater { IdeWindow(dir).start() }
    }
}

/** What META-INF/plugin.xml declares beyond what is registered while reading it. */
internal class PluginXml(
    val toolWindowIds: List<String>,
    val configurables: List<Pair<String, String>>, // instance class, display name
    val activities: List<ProjectActivity>,
    val allowedActions: List<TerminalAllowedActionsProvider>,
)

private val loader: ClassLoader = Launcher::class.java.classLoader

@Suppress("UNCHECKED_CAST")
private fun <T> create(className: String): T =
    Class.forName(className, true, loader).getDeclaredConstructor().newInstance() as T

private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
        .filter { tag == null || it.tagName == tag }

/** Reads every META-INF/plugin.xml on the class path and registers what it declares, as the IDE does. */
internal fun loadPluginXml(project: Project): PluginXml {
    val toolWindows = ArrayList<String>()
    val configurables = ArrayList<Pair<String, String>>()
    val activities = ArrayList<ProjectActivity>()
    val allowed = ArrayList<TerminalAllowedActionsProvider>()
    val actions = ActionManager.getInstance()
    for (url in loader.getResources("META-INF/plugin.xml")) {
        val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        for (el in root.children("actions").flatMap { it.children("action") }) {
            val id = el.getAttribute("id")
            val action = create<AnAction>(el.getAttribute("class"))
            if (el.hasAttribute("text")) action.templatePresentation.text = el.getAttribute("text")
            // Only first-keystroke is read, and a string that KeyStroke cannot parse is dropped.
            // The IDE's plugin.xml also accepts second-keystroke for two-stroke shortcuts and a
            // keymap attribute, and both are ignored here.
            val keys = el.children("keyboard-shortcut").mapNotNull { KeyStroke.getKeyStroke(it.getAttribute("first-keystroke")) }
            if (keys.isNotEmpty()) action.setShortcutSet(CustomShortcutSet(*keys.toTypedArray()))
            actions.registerAction(id, action)
            // The IDE also honours add-to-group's anchor and relative-to-action attributes. This
            // stub ignores them and only passes the group id to addToGroup.
            for (g in el.children("add-to-group")) actions.addToGroup(g.getAttribute("group-id"), id)
        }
        for (ext in root.children("extensions")) {
            val ns = ext.getAttribute("defaultExtensionNs")
            // Only five extension tags are acted on. Unlike the IDE, which registers every
            // declared extension, this stub skips any other tag without a message.
            for (el in ext.children()) when ("$ns.${el.tagName}") {
                "com.intellij.notificationGroup" ->
                    NotificationGroupManager.getInstance().registerNotificationGroup(el.getAttribute("id"))
                "com.intellij.toolWindow" -> {
                    val factory = el.getAttribute("factoryClass").ifEmpty { null }?.let { create<ToolWindowFactory>(it) }
                    ToolWindowManager.getInstance(project).registerToolWindow(el.getAttribute("id"), factory)
                    toolWindows += el.getAttribute("id")
                }
                "com.intellij.applicationConfigurable" ->
                    configurables += el.getAttribute("instance") to el.getAttribute("displayName")
                "com.intellij.postStartupActivity" -> activities += create<ProjectActivity>(el.getAttribute("implementation"))
                "org.jetbrains.plugins.terminal.allowedActionsProvider" ->
                    allowed += create<TerminalAllowedActionsProvider>(el.getAttribute("implementation"))
            }
        }
    }
    return PluginXml(toolWindows, configurables, activities, allowed)
}

private const val TERMINAL = "Terminal"

/** The project's window: editor area on top, the Terminal and the other tool windows below, notifications at the right. */
private class IdeWindow(dir: File) {
    val project = Project(dir.name.ifEmpty { dir.path }, dir.path)
    val frame = JFrame("${project.name} - Scrollgrep stand-in IDE")
    val actions: ActionManager = ActionManager.getInstance()
    val tabs: TerminalToolWindowTabsManager = TerminalToolWindowTabsManager.getInstance(project)
    val toolWindows: ToolWindowManager = ToolWindowManager.getInstance(project)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val sidePane = JTabbedPane()
    val visible = HashMap<String, Boolean>() // tool windows shown in sidePane, and whether visible last time
    val balloons = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val balloonStrip = JScrollPane(JPanel(BorderLayout()).apply { add(balloons, BorderLayout.NORTH) }).apply {
        border = null
        preferredSize = Dimension(320, 0)
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        isVisible = false
    }
    val shownNotifications = LinkedHashMap<JComponent, Notification>()
    lateinit var plugin: PluginXml

    fun start() {
        plugin = loadPluginXml(project)
        val terminal = toolWindows.getToolWindow(TERMINAL) ?: toolWindows.registerToolWindow(TERMINAL, null as ToolWindowFactory?)
        terminal.getContentManager()

        val terminalPanel = JPanel(BorderLayout())
        terminalPanel.add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)).apply {
            add(JLabel(TERMINAL))
            add(JButton("New tab").apply { addActionListener { newTab() } })
        }, BorderLayout.NORTH)
        terminalPanel.add(terminal.component, BorderLayout.CENTER)
        val bottom = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, terminalPanel, sidePane).apply { resizeWeight = 0.5 }
        val editor = EditorArea.getInstance(project).createComponent()
        val center = JSplitPane(JSplitPane.VERTICAL_SPLIT, editor, bottom).apply { resizeWeight = 0.3 }
        val toolbar = JToolBar().apply {
            isFloatable = false
            add(JButton("Settings…").apply { addActionListener { showSettings() } })
        }
        frame.contentPane.add(toolbar, BorderLayout.NORTH)
        frame.contentPane.add(center, BorderLayout.CENTER)
        frame.contentPane.add(balloonStrip, BorderLayout.EAST)

        project.messageBus.connect(project).apply {
            subscribe(Notifications.TOPIC, Notifications { n -> SwingUtilities.invokeLater { addBalloon(n) } })
            subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
                override fun stateChanged(toolWindowManager: ToolWindowManager) {
                    SwingUtilities.invokeLater { showVisibleToolWindows() }
                }
            })
        }
        tabs.addListener(project, TerminalTabsManagerListener { tab -> bindKeys(tab) })
        tabs.tabs.forEach(::bindKeys)
        Toolkit.getDefaultToolkit().addAWTEventListener({ e -> onMouse(e as MouseEvent) }, AWTEvent.MOUSE_EVENT_MASK)
        Timer(500) { shownNotifications.filterValues { it.isExpired }.keys.forEach(::removeBalloon) }.start()

        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close()
        })
        frame.setSize(1400, 900)
        frame.setLocationRelativeTo(null)
        frame.isVisible = true

        scope.launch {
            for (activity in plugin.activities) {
                try {
                    activity.execute(project)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            // Posted after what the activities posted to the EDT, so their tab listeners see the first tab.
            withContext(Dispatchers.Swing) {
                if (tabs.tabs.isEmpty()) newTab()
                for (id in plugin.toolWindowIds) toolWindows.getToolWindow(id)?.let { showToolWindow(id, it) }
            }
        }
    }

    fun newTab() {
        tabs.createTabBuilder().workingDirectory(project.basePath).requestFocus(true).createTab()
    }

    fun showToolWindow(id: String, window: ToolWindow) {
        window.ensureContentCreated()
        if (id in visible) return
        visible[id] = window.isVisible
        sidePane.addTab(id, window.component)
        sidePane.selectedComponent = window.component
    }

    /** Tool windows activated after start-up join the side tabs; one that turns visible is selected. */
    fun showVisibleToolWindows() {
        for (id in toolWindows.toolWindowIds) {
            if (id == TERMINAL) continue
            val window = toolWindows.getToolWindow(id) ?: continue
            val was = visible[id]
            if (window.isVisible && was != true) {
                if (was == null) showToolWindow(id, window) else sidePane.selectedComponent = window.component
            }
            if (was != null) visible[id] = window.isVisible
        }
    }

    /** The keystrokes of the actions that allowed-actions providers list run those actions in the tab. */
    fun bindKeys(tab: TerminalToolWindowTab) {
        val view = tab.view
        val component: JComponent = view.component
        for (id in plugin.allowedActions.flatMap { it.actionIds }) {
            val keys = actions.getAction(id)?.shortcutSet?.keyStrokes ?: continue
            for (key in keys) component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "launcher.$id")
            component.actionMap.put("launcher.$id", object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    val action = actions.getAction(id) ?: return
                    val event = event(action, mapOf(TerminalView.DATA_KEY to view), false)
                    action.update(event)
                    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
                }
            })
        }
    }

    fun event(action: AnAction, data: Map<DataKey<*>, Any>, fromContextMenu: Boolean): AnActionEvent {
        val presentation = Presentation()
        // Only the template's text is copied into a fresh presentation, which starts enabled and
        // visible. The IDE starts from a copy of the whole template presentation, icon and
        // description included.
        presentation.text = action.templatePresentation.text
        presentation.isEnabledAndVisible = true
        return AnActionEvent(project, presentation, data, fromContextMenu)
    }

    /** Right-click on a tool window's tab title or inside a terminal tab shows the matching action group. */
    fun onMouse(e: MouseEvent) {
        if (!e.isPopupTrigger || e.id == MouseEvent.MOUSE_CLICKED) return
        val c = e.component ?: return
        if (SwingUtilities.getWindowAncestor(c) !== frame) return
        if (c is JTabbedPane) {
            val index = c.indexAtLocation(e.x, e.y)
            val window = toolWindows.toolWindowIds.mapNotNull { toolWindows.getToolWindow(it) }
                .firstOrNull { it.contentManagerIfCreated?.component === c }
            if (index >= 0 && window != null) {
                val contents = window.getContentManager().contents
                val content = contents.firstOrNull { it.component === c.getComponentAt(index) } ?: contents.getOrNull(index)
                val data = HashMap<DataKey<*>, Any>()
                data[ToolWindowContextMenuActionBase.TOOL_WINDOW] = window
                if (content != null) data[ToolWindowContextMenuActionBase.CONTENT] = content
                showGroup("ToolWindowContextMenu", data, c, e)
                return
            }
        }
        val tab = tabs.tabs.firstOrNull { SwingUtilities.isDescendingFrom(c, it.view.component) } ?: return
        showGroup("Terminal.PopupMenu", mapOf(TerminalView.DATA_KEY to tab.view), c, e)
    }

    fun showGroup(group: String, data: Map<DataKey<*>, Any>, c: Component, e: MouseEvent) {
        val menu = JPopupMenu()
        for (id in actions.getGroupActionIds(group)) {
            val action = actions.getAction(id) ?: continue
            val event = event(action, data, true)
            action.update(event)
            if (!event.presentation.isEnabledAndVisible) continue
            menu.add(JMenuItem(event.presentation.text).apply {
                accelerator = action.shortcutSet?.keyStrokes?.firstOrNull()
                addActionListener { action.actionPerformed(event) }
            })
        }
        if (menu.componentCount > 0) menu.show(c, e.x, e.y)
    }

    fun addBalloon(n: Notification) {
        if (n.isExpired) return
        val box = JPanel(BorderLayout(4, 4))
        box.border = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4), BorderFactory.createLineBorder(Color.GRAY)),
            BorderFactory.createEmptyBorder(6, 8, 6, 8),
        )
        val title = n.title.replace("&", "&amp;").replace("<", "&lt;")
        box.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JLabel("<html><b>$title</b></html>"), BorderLayout.CENTER)
            add(JButton("×").apply { toolTipText = "Close"; addActionListener { removeBalloon(box) } }, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        box.add(JLabel("<html><div style='width:230px'>${n.content}</div></html>"), BorderLayout.CENTER)
        box.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            for (a in n.actions) add(JButton(a.text).apply {
                addActionListener {
                    a.perform(n)
                    if (n.isExpired) removeBalloon(box)
                }
            })
        }, BorderLayout.SOUTH)
        shownNotifications[box] = n
        balloons.add(box)
        balloonStrip.isVisible = true
        frame.contentPane.revalidate()
    }

    fun removeBalloon(box: JComponent) {
        shownNotifications.remove(box)
        balloons.remove(box)
        balloonStrip.isVisible = shownNotifications.isNotEmpty()
        frame.contentPane.revalidate()
        frame.repaint()
    }

    /** A modal dialog for the application configurables: reset first, OK applies the modified ones. */
    fun showSettings() {
        // Unlike the IDE's Settings dialog, which also has an Apply button, this one offers only
        // OK and Cancel. It does nothing at all when plugin.xml declared no configurable.
        if (plugin.configurables.isEmpty()) return
        val pages = plugin.configurables.map { (cls, name) -> name to create<Configurable>(cls) }
        val dialog = JDialog(frame, pages.singleOrNull()?.first ?: "Settings", true)
        (dialog.contentPane as JComponent).border = BorderFactory.createEmptyBorder(10, 10, 4, 10)
        val components = pages.map { (_, c) -> c.createComponent().also { c.reset() } }
        dialog.contentPane.add(components.singleOrNull() ?: JTabbedPane().apply {
            pages.forEachIndexed { i, (name, _) -> addTab(name, components[i]) }
        }, BorderLayout.CENTER)
        dialog.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("OK").apply {
                addActionListener {
                    try {
                        for ((_, c) in pages) if (c.isModified) c.apply()
                        dialog.dispose()
                    } catch (e: Exception) {
                        JOptionPane.showMessageDialog(dialog, e.message ?: e.toString(), "Cannot apply", JOptionPane.ERROR_MESSAGE)
                    }
                }
            })
            add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
        }, BorderLayout.SOUTH)
        dialog.pack()
        dialog.setLocationRelativeTo(frame)
        dialog.isVisible = true
        pages.forEach { it.second.disposeUIResources() }
    }

    /** Saves the project and application state, disposes the project and the application, then exits. */
    fun close() {
        scope.cancel()
        val app = ApplicationManager.getApplication()
        for (step in listOf({ project.save() }, { app.saveSettings() }, { Disposer.dispose(project) }, { app.dispose() })) {
            try {
                step()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        frame.dispose()
        exitProcess(0)
    }
}
