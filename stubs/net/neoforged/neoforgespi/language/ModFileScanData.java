// Stand-in for NeoForge's ModFileScanData: the classes of a mod file and their class annotations, read with ASM.
package net.neoforged.neoforgespi.language;

import java.lang.annotation.ElementType;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {
	private final Set<AnnotationData> annotations = new LinkedHashSet<>();
	private final Set<ClassData> classes = new LinkedHashSet<>();

	public Set<AnnotationData> getAnnotations() {
		return this.annotations;
	}

	public Set<ClassData> getClasses() {
		return this.classes;
	}

	public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName, Map<String, Object> annotationData) {
	}

	public record ClassData(Type clazz, Type parent, Set<Type> interfaces) {
	}
}
