// Stand-in for Minecraft's ResourceLocation (a namespaced id "namespace:path"): only the members this mod calls.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
	public static final String DEFAULT_NAMESPACE = "minecraft";
	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		// Throws IllegalArgumentException, which tryParse catches, while Minecraft throws its
		// ResourceLocationException, a RuntimeException that is not an IllegalArgumentException.
		if (!isValidNamespace(namespace) || !isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
		return new ResourceLocation(namespace, path);
	}

	public static ResourceLocation withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	public static ResourceLocation parse(String id) {
		int split = id.indexOf(':');
		return split < 0 ? withDefaultNamespace(id) : fromNamespaceAndPath(split == 0 ? DEFAULT_NAMESPACE : id.substring(0, split), id.substring(split + 1));
	}

	public static ResourceLocation tryParse(String id) {
		try {
			return id == null ? null : parse(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isValidNamespace(String namespace) {
		for (int i = 0; i < namespace.length(); i++) {
			char c = namespace.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
		}
		return true;
	}

	public static boolean isValidPath(String path) {
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (!(c == '/' || c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
		}
		return true;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getPath() {
		return this.path;
	}

	public ResourceLocation withPath(String path) {
		return fromNamespaceAndPath(this.namespace, path);
	}

	public ResourceLocation withPrefix(String prefix) {
		return withPath(prefix + this.path);
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ResourceLocation other && this.namespace.equals(other.namespace) && this.path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return 31 * this.namespace.hashCode() + this.path.hashCode();
	}

	@Override
	public int compareTo(ResourceLocation other) {
		int result = this.path.compareTo(other.path);
		return result != 0 ? result : this.namespace.compareTo(other.namespace);
	}
}
