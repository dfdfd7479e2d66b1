/*
 * Flags Ruby declarations written inside an inline-completion suggestion that clash with an
 * existing declaration of the same qualified name. An anonymous visitor handles four kinds of
 * declarations: classes, modules, methods and singleton methods. For classes and modules it
 * searches every structure element of the containing file; for methods it searches only the
 * sibling statements of the parent container. A declaration is checked only when its name lies
 * inside the suggestion text. Each visit method appends a critical error, tagged with this tool's
 * simple class name, to one list shared by the whole run.
 */
package com.intellij.ml.inline.completion.ruby.correctness;

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError;
import com.intellij.ml.inline.completion.features.correctness.OnRangeElementsEnrichmentTool;
import com.intellij.ml.inline.completion.features.correctness.Severity;
import com.intellij.ml.inline.completion.features.correctness.SpecialRange;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RObjectClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RSingletonMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules.RModule;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.names.RName;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.holders.utils.RContainerUtilCore;
import org.jetbrains.plugins.ruby.ruby.lang.psi.visitors.RubyElementVisitor;

/**
 * Relies on the inherited getLocationInSuggestion to map a document range into the suggestion,
 * returning null when the range falls outside it.
 */
final class RubyDuplicateDeclarationsEnrichmentTool extends OnRangeElementsEnrichmentTool {

  /**
   * Runs the duplicate check on a single element and returns the errors found for that element.
   */
  @Override
  public @NotNull List<SpecialRange> runForElement(@NotNull PsiFile originalFile,
                                                   int suggestionOffset,
                                                   @NotNull String suggestion,
                                                   @NotNull PsiElement element) {
    // Non-Ruby files produce no errors, and the visitor is never run on them.
    if (!(originalFile instanceof RFile)) return Collections.emptyList();

    // Captured by the anonymous visitor below, so every visit method appends to this same list.
    List<SpecialRange> errors = new ArrayList<>();
    PsiElementVisitor visitor = new RubyElementVisitor() {
      @Override
      public void visitRClass(@NotNull RClass clazz) {
        FQN classFQN = clazz.getFQNWithNesting();
        // FQN.INVALID is compared by reference; a class without a resolvable qualified name is not
        // checked.
        if (classFQN == FQN.INVALID) return;

        // An anonymous class with no name yields a null range and is skipped, as is a class whose
        // name lies outside the suggestion.
        var suggestionRange = ObjectUtils.doIfNotNull(clazz.getClassName(),
          clazzName -> getLocationInSuggestion(clazzName.getTextRange(), suggestionOffset, suggestion));
        if (suggestionRange == null) return;

        if (!(clazz.getContainingFile() instanceof RFile)) return;

        // This local is the class's own containing file and shadows the method parameter of the
        // same name.
        RFile originalFile = (RFile)clazz.getContainingFile();
        var declaredClasses = RContainerUtilCore.getStructureElementsRecursively(originalFile);

        for (RContainer declaredClass : declaredClasses) {
          // Skips the class itself so it does not match its own FQN, and ignores RObjectClass
          // containers entirely.
          if (clazz.equals(declaredClass) || declaredClass instanceof RObjectClass) continue;
          if (declaredClass instanceof RClass && classFQN.equals(declaredClass.getFQNWithNesting())) {
            // Stops after the first match, so a class yields at most one error however many
            // duplicates exist.
            errors.add(new CorrectnessError(suggestionRange, Severity.CRITICAL, RubyDuplicateDeclarationsEnrichmentTool.class.getSimpleName()));
            break;
          }
        }
      }

      @Override
      public void visitRMethod(@NotNull RMethod method) {
        RContainer container = method.getParentContainer();
        PsiElement methodNameIdentifier = method.getNameIdentifier();

        if (container == null || methodNameIdentifier == null) return;

        var suggestionRange = getLocationInSuggestion(methodNameIdentifier.getTextRange(), suggestionOffset, suggestion);
        if (suggestionRange == null) return;

        // Only direct statements of the parent container are compared, so a same-named method in a
        // nested scope is not counted.
        PsiElement[] methods = container.getStatements();
        for (PsiElement someMethod : methods) {
          if (!(someMethod instanceof RMethod)) continue;

          // For example, if the suggestion adds def foo to a class that already has def foo, both
          // FQNs match and the new name's range is reported.
          if (!method.equals(someMethod) && method.getFQNWithNesting().equals(((RMethod)someMethod).getFQNWithNesting())) {
            errors.add(new CorrectnessError(suggestionRange, Severity.CRITICAL, RubyDuplicateDeclarationsEnrichmentTool.class.getSimpleName()));
            break;
          }
        }
      }

      @Override
      public void visitRModule(@NotNull RModule module) {
        FQN moduleFQN = module.getFQNWithNesting();
        if (moduleFQN == FQN.INVALID) return;

        var suggestionRange = ObjectUtils.doIfNotNull(module.getModuleName(),
                                                      clazzName -> getLocationInSuggestion(clazzName.getTextRange(), suggestionOffset, suggestion));
        if (suggestionRange == null) return;

        if (!(module.getContainingFile() instanceof RFile)) return;

        RFile originalFile = (RFile)module.getContainingFile();
        // Although named for classes, this collection also holds modules, which the loop below
        // filters by type.
        var declaredClasses = RContainerUtilCore.getStructureElementsRecursively(originalFile);

        for (RContainer declaredClass : declaredClasses) {
          if (module.equals(declaredClass)) continue;
          // Unlike the class case, RObjectClass containers are not excluded here, but only RModule
          // entries can match.
          if (declaredClass instanceof RModule && moduleFQN.equals(declaredClass.getFQNWithNesting())) {
            errors.add(new CorrectnessError(suggestionRange, Severity.CRITICAL, RubyDuplicateDeclarationsEnrichmentTool.class.getSimpleName()));
            break;
          }
        }
      }

      @Override
      public void visitRSingletonMethod(@NotNull RSingletonMethod method) {
        RContainer container = method.getParentContainer();
        PsiElement methodNameIdentifier = method.getNameIdentifier();

        if (container == null || methodNameIdentifier == null) return;

        var suggestionRange = getLocationInSuggestion(methodNameIdentifier.getTextRange(), suggestionOffset, suggestion);
        if (suggestionRange == null) return;

        PsiElement[] methods = container.getStatements();
        for (PsiElement someMethod : methods) {
          // Singleton methods are compared only with other RSingletonMethod statements in the same
          // container.
          if (!(someMethod instanceof RSingletonMethod)) continue;

          if (!method.equals(someMethod) && method.getFQNWithNesting().equals(((RSingletonMethod)someMethod).getFQNWithNesting())) {
            errors.add(new CorrectnessError(suggestionRange, Severity.CRITICAL, RubyDuplicateDeclarationsEnrichmentTool.class.getSimpleName()));
            break;
          }
        }
      }
    };
    // Dispatches to whichever visit method matches the element's type; other element kinds add
    // nothing.
    element.accept(visitor);

    // The result is empty when the element is not a handled declaration, its name is outside the
    // suggestion, or no duplicate is found.
    return errors;
  }
}
