// The start: a console that does the host server's part for the AI module and no more.
// One command a line on standard input, one JSON line out:
//   hearing {HearingRequest} | hearing-end {HearingEndRequest} | qa {QaRequest} | qa-end {QaEndRequest}
//   subscription status|register|auto|rotate|info|enable|disable|clear
// The user is named by the first argument (default admin); the host home is the working directory.
package standin;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AiFeatureRegistry;
import com.fenratra.ai.hearing.HearingFeature;
import com.fenratra.ai.hearing.dto.HearingEndRequest;
import com.fenratra.ai.hearing.dto.HearingRequest;
import com.fenratra.ai.hearing.dto.HearingResponse;
import com.fenratra.ai.proxy.AiProxyException;
import com.fenratra.ai.qa.QaFeature;
import com.fenratra.ai.qa.dto.QaEndRequest;
import com.fenratra.ai.qa.dto.QaRequest;
import com.fenratra.ai.qa.dto.QaResponse;
import com.fenratra.ai.subscription.AiSubscriptionManager;
import com.fenratra.ai.subscription.AiSubscriptionStore;
import com.infoteria.fenratra.ai.AiAutoRegistrar;
import com.infoteria.fenratra.iframework.res.ResourceManager;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

public final class Console {
	private final User _user;

	public Console(User user) {
		_user = user;
	}

	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "admin";
		User user = new User(name, ResourceManager.home("users/" + name).getAbsolutePath());
		Console console = new Console(user);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) System.out.println(console.run(line.trim()));
		}
	}

	/** Runs one command line and returns its JSON answer. */
	public String run(String line) {
		int space = line.indexOf(' ');
		String command = space < 0 ? line : line.substring(0, space);
		String arg = space < 0 ? "" : line.substring(space + 1).trim();
		try {
			return JsonUtil.toJsonString(switch (command) {
				case "hearing" -> hearing(JsonUtil.fromJson(arg, HearingRequest.class));
				case "hearing-end" -> {
					AiFeatureRegistry.getInstance().get(HearingFeature.INSTANCE)
							.end(JsonUtil.fromJson(arg, HearingEndRequest.class).sessionId());
					yield Map.of("ended", true);
				}
				case "qa" -> qa(JsonUtil.fromJson(arg, QaRequest.class));
				case "qa-end" -> {
					AiFeatureRegistry.getInstance().get(QaFeature.INSTANCE)
							.end(JsonUtil.fromJson(arg, QaEndRequest.class).sessionId());
					yield Map.of("ended", true);
				}
				case "subscription" -> subscription(arg);
				default -> Map.of("error", "unknown command: " + command);
			});
		} catch (AiProxyException e) {
			return JsonUtil.toJsonString(error(e.getKind().name(), e.getMessage()));
		} catch (Exception e) {
			return JsonUtil.toJsonString(error(e.getClass().getSimpleName(), e.getMessage()));
		}
	}

	/** An error answer, "error" first, then "message". */
	private static Map<String, Object> error(String error, String message) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("error", error);
		answer.put("message", String.valueOf(message));
		return answer;
	}

	private HearingResponse hearing(HearingRequest request) {
		try {
			return AiFeatureRegistry.getInstance().get(HearingFeature.INSTANCE).process(request, _user);
		} catch (AiException e) {
			return HearingResponse.error(e.getCode(), e.getResetAt());
		} catch (RuntimeException e) {
			return HearingResponse.error(AiErrorCode.UNKNOWN);
		}
	}

	private QaResponse qa(QaRequest request) {
		try {
			return AiFeatureRegistry.getInstance().get(QaFeature.INSTANCE).process(request, _user);
		} catch (AiException e) {
			return QaResponse.error(e.getCode(), e.getResetAt());
		} catch (RuntimeException e) {
			return QaResponse.error(AiErrorCode.UNKNOWN);
		}
	}

	private Object subscription(String op) throws Exception {
		switch (op) {
			case "status" -> {
				Map<String, Object> status = new LinkedHashMap<>();
				status.put("registered", AiSubscriptionManager.isRegistered());
				status.put("accountId", AiSubscriptionStore.getAccountId());
				status.put("subscriptionId", AiSubscriptionStore.getSubscriptionId());
				status.put("proxyKeyPrefix", AiSubscriptionStore.getProxyKeyPrefix());
				return status;
			}
			case "register" -> AiSubscriptionManager.register();
			case "auto" -> {
				boolean registered = false;
				for (AiAutoRegistrar registrar : ServiceLoader.load(AiAutoRegistrar.class)) {
					registered |= registrar.ensureRegistered();
				}
				return Map.of("registered", registered);
			}
			case "rotate" -> AiSubscriptionManager.rotateKeys();
			case "info" -> {
				return AiSubscriptionManager.getInfo();
			}
			case "enable", "disable" -> AiSubscriptionManager.setAiEnabled(op.equals("enable"));
			case "clear" -> AiSubscriptionStore.clear();
			default -> {
				return Map.of("error", "unknown subscription command: " + op);
			}
		}
		return Map.of("ok", true);
	}
}
