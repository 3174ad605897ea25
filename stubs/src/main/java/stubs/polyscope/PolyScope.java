/*
 * Stand-in for PolyScope, the robot's host program, which is not to be had here. It does the
 * host's part and no more: starts the plug-in's bundle in an OSGi framework, creates the
 * installation node and program nodes from the registered services, lays each screen out from
 * its HTML page, binds the page's elements to the contribution's annotated fields and handlers,
 * and plays a user's typed actions on the open screen.
 */
package stubs.polyscope;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.URCapAPIFacade;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.Component;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import org.apache.felix.framework.FrameworkFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PolyScope implements URCapAPI, SystemAPI {
	private final int majorVersion;
	private final Framework framework;
	private final InstallationNodeService installationNodeService;
	private final ProgramNodeService programNodeService;
	private final InstallationNodeContribution installation;
	private final List<ProgramNodeContribution> nodes = new ArrayList<>();
	private final List<DataModel> models = new ArrayList<>();
	private final Map<Object, Screen> screens = new HashMap<>();
	private Object open;

	/** The elements of one screen by id, in page order, bound to one contribution. */
	private static class Screen {
		final Object contribution;
		final Map<String, Component> components = new LinkedHashMap<>();
		final Map<String, String> kinds = new HashMap<>();
		final Map<String, Method> handlers = new HashMap<>();

		Screen(Object contribution) {
			this.contribution = contribution;
		}

		Component component(String id) {
			Component component = components.get(id);
			if (component == null) {
				throw new IllegalStateException("the page has no element with id " + id);
			}
			return component;
		}
	}

	public PolyScope(File bundle, Properties installationModel, int majorVersion) throws Exception {
		this.majorVersion = majorVersion;
		URCapAPIFacade.setSystemAPI(this);
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ur.urcap.api.contribution,com.ur.urcap.api.domain,"
				+ "com.ur.urcap.api.domain.data,com.ur.urcap.api.domain.script,com.ur.urcap.api.ui.annotation,"
				+ "com.ur.urcap.api.ui.component");
		config.put(Constants.FRAMEWORK_STORAGE, new File(bundle.getParentFile(), "felix-cache").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		framework.getBundleContext().installBundle(bundle.toURI().toString()).start();
		installationNodeService = service(InstallationNodeService.class);
		programNodeService = service(ProgramNodeService.class);
		DataModel model = new DataModel();
		installationModel.forEach((key, value) -> model.set((String) key, (String) value));
		installation = installationNodeService.createInstallationNode(this, model);
		bind(installation, installationNodeService.getHTML());
	}

	private <T> T service(Class<T> type) {
		BundleContext context = framework.getBundleContext();
		ServiceReference<T> reference = context.getServiceReference(type);
		if (reference == null) {
			throw new IllegalStateException("no " + type.getSimpleName() + " is registered");
		}
		return context.getService(reference);
	}

	@Override
	public <T> T getInstallationNode(Class<T> type) {
		return type.cast(installation);
	}

	@Override
	public SoftwareVersion getSoftwareVersion() {
		return () -> majorVersion;
	}

	public String palette() {
		return "palette: " + programNodeService.getTitle() + " (id " + programNodeService.getId() + "), deprecated: "
				+ programNodeService.isDeprecated() + ", children allowed: " + programNodeService.isChildrenAllowed();
	}

	/** Runs one typed command and returns what it prints. */
	public String command(String line) throws Exception {
		String[] words = line.trim().split(" ", 3);
		switch (words[0]) {
		case "installation":
			return installationNodeService.getTitle() + "\n" + open(installation);
		case "node":
			if (words[1].equals("add")) {
				DataModel model = new DataModel();
				models.add(model);
				ProgramNodeContribution node = programNodeService.createNode(this, model);
				bind(node, programNodeService.getHTML());
				nodes.add(node);
				return "node " + nodes.size() + "\n" + open(node);
			}
			return open(nodes.get(Integer.parseInt(words[1]) - 1));
		case "show":
			return show();
		case "type":
		case "press":
		case "check":
		case "choose":
		case "select":
			return act(words[0], words[1], words.length > 2 ? words[2] : "");
		case "program":
			StringBuilder program = new StringBuilder();
			for (int i = 0; i < nodes.size(); i++) {
				boolean defined = nodes.get(i).isDefined();
				program.append(i + 1).append(": ").append(nodes.get(i).getTitle()).append(defined ? "" : " (undefined)").append('\n');
			}
			return program.toString().trim();
		case "reload":
			for (int i = 0; i < nodes.size(); i++) {
				nodes.set(i, programNodeService.createNode(this, models.get(i)));
				bind(nodes.get(i), programNodeService.getHTML());
			}
			return command("program");
		case "script":
			return script();
		case "quit":
			framework.stop();
			framework.waitForStop(5000);
			return "";
		default:
			return "unknown command: " + words[0];
		}
	}

	private void bind(Object contribution, InputStream html) throws Exception {
		Screen screen = new Screen(contribution);
		Map<String, List<InputRadioButton>> radioGroups = new HashMap<>();
		for (Element element : Jsoup.parse(html, "UTF-8", "").select("[id]")) {
			String kind = element.tagName().equals("input") ? element.attr("type") : element.tagName();
			Component component;
			switch (kind) {
			case "text":
				component = new InputTextField();
				break;
			case "button":
				component = new InputButton();
				break;
			case "checkbox":
				component = new InputCheckBox();
				break;
			case "radio":
				component = new InputRadioButton(radioGroups.computeIfAbsent(element.attr("name"), name -> new ArrayList<>()));
				break;
			case "select":
				component = new SelectDropDownList();
				String id = element.id();
				((SelectDropDownList) component).setOnSelect(() -> handle(screen, id, new SelectEvent(SelectEvent.EventType.ON_SELECT)));
				break;
			case "label":
				component = new LabelComponent();
				break;
			default:
				continue;
			}
			component.setText(kind.equals("label") ? element.text() : element.attr("value"));
			screen.components.put(element.id(), component);
			screen.kinds.put(element.id(), kind);
		}
		for (Field field : contribution.getClass().getDeclaredFields()) {
			String id = id(field);
			if (id != null) {
				field.setAccessible(true);
				field.set(contribution, screen.component(id));
			}
		}
		for (Method method : contribution.getClass().getDeclaredMethods()) {
			String id = id(method);
			if (id != null) {
				method.setAccessible(true);
				screen.handlers.put(id, method);
			}
		}
		screens.put(contribution, screen);
	}

	private static String id(AnnotatedElement element) {
		if (element.isAnnotationPresent(Input.class)) {
			return element.getAnnotation(Input.class).id();
		} else if (element.isAnnotationPresent(Label.class)) {
			return element.getAnnotation(Label.class).id();
		} else if (element.isAnnotationPresent(Select.class)) {
			return element.getAnnotation(Select.class).id();
		}
		return null;
	}

	private static void handle(Screen screen, String id, Object event) {
		Method handler = screen.handlers.get(id);
		if (handler != null) {
			try {
				handler.invoke(screen.contribution, event);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(id + " failed: " + e.getCause(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private String open(Object contribution) {
		if (open instanceof InstallationNodeContribution) {
			((InstallationNodeContribution) open).closeView();
		} else if (open != null) {
			((ProgramNodeContribution) open).closeView();
		}
		open = contribution;
		if (contribution instanceof InstallationNodeContribution) {
			((InstallationNodeContribution) contribution).openView();
		} else {
			((ProgramNodeContribution) contribution).openView();
		}
		return show();
	}

	/** A user's action on one element of the open screen; hidden and disabled elements take none. */
	private String act(String action, String id, String value) {
		Screen screen = screens.get(open);
		Component component = screen.component(id);
		if (!component.isVisible() || !component.isEnabled()) {
			return id + " is " + (component.isVisible() ? "disabled" : "hidden");
		}
		switch (action) {
		case "type":
			component.setText(value);
			break;
		case "check":
			((InputCheckBox) component).setSelected(!((InputCheckBox) component).isSelected());
			break;
		case "choose":
			((InputRadioButton) component).setSelected();
			break;
		case "select":
			if (!((SelectDropDownList) component).getItems().contains(value)) {
				return id + " has no item " + value;
			}
			((SelectDropDownList) component).selectItem(value);
			return "";
		default:
			handle(screen, id, new InputEvent(InputEvent.EventType.ON_PRESSED));
			return "";
		}
		handle(screen, id, new InputEvent(InputEvent.EventType.ON_CHANGE));
		return "";
	}

	private String show() {
		Screen screen = screens.get(open);
		StringBuilder out = new StringBuilder();
		screen.components.forEach((id, component) -> {
			if (!component.isVisible()) {
				return;
			}
			out.append(id).append(' ').append(screen.kinds.get(id)).append(": ").append(component.getText());
			if (component instanceof InputCheckBox) {
				out.append(((InputCheckBox) component).isSelected() ? "[x]" : "[ ]");
			} else if (component instanceof InputRadioButton) {
				out.append(((InputRadioButton) component).isSelected() ? "(*)" : "( )");
			} else if (component instanceof SelectDropDownList) {
				SelectDropDownList list = (SelectDropDownList) component;
				out.append(list.getSelectedItem() == null ? "" : list.getSelectedItem()).append(" of ").append(list.getItems());
			} else if (component instanceof LabelComponent && ((LabelComponent) component).getImage() != null) {
				out.append("image ").append(((LabelComponent) component).getImage().getWidth()).append('x')
						.append(((LabelComponent) component).getImage().getHeight());
			}
			out.append(component.isEnabled() ? "" : " (disabled)").append('\n');
		});
		return out.toString().trim();
	}

	/** The script that PolyScope sends: the installation's lines, then each node's. */
	private String script() {
		// In this stub, an undefined node gives a message naming it in place of a script, whereas
		// PolyScope itself will not start a program that has undefined nodes.
		for (int i = 0; i < nodes.size(); i++) {
			if (!nodes.get(i).isDefined()) {
				return "node " + (i + 1) + " (" + nodes.get(i).getTitle() + ") is undefined: no script";
			}
		}
		List<String> lines = new ArrayList<>();
		installation.generateScript(lines::add);
		for (ProgramNodeContribution node : nodes) {
			node.generateScript(lines::add);
		}
		return String.join("\n", lines);
	}

	/** Arguments: the plug-in's bundle jar, the installation's properties, the software major version (5). */
	public static void main(String[] args) throws Exception {
		Properties installationModel = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			installationModel.load(in);
		}
		PolyScope host = new PolyScope(new File(args[0]), installationModel, args.length > 2 ? Integer.parseInt(args[2]) : 5);
		System.out.println(host.palette());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				String out = host.command(line);
				if (!out.isEmpty()) {
					System.out.println(out);
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			if (line.trim().equals("quit")) {
				break;
			}
		}
	}
}
