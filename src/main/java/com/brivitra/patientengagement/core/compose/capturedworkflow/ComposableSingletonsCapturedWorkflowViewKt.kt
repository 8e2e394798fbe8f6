/*
 * Builds five sample captured-workflow screens as cached composable lambdas. Each is a
 * capturedWorkflowView titled "Activity Title" with an optional header image, a BasicBodyView
 * body, and a vertical CoreButtonSet holding a positive and a Secondary-priority neutral
 * StandardButton. Each field wraps one private method in composableLambdaInstance under a fixed
 * key, and that method reuses the key for its trace event. Screens nest through field references:
 * a screen method reads its header, body and button fields, a button-set method reads a buttons
 * field, and that field's method remembers its two click lambdas in the composition. Field names
 * do not always match the method they call, so follow each lambda body.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority

/**
 * Every field is private and set once when the object is first loaded. Lambda bodies read sibling
 * fields only when invoked, after loading is done, so declaration order does not change which
 * instance a screen receives.
 */
internal object `ComposableSingletons$CapturedWorkflowViewKt` {
  /**
   * Header slot of activityTitleContent. Like clipHeaderImageLambda and imageLambda, it takes a
   * needClipShape Boolean before the composer; every other field takes only the composer and
   * change flags.
   */
  private val headerImageLambda: Function3<Boolean, Composer, Int, Any?> = composableLambdaInstance(
      -1536620667, false, { needClipShape: Boolean, composer: Composer, changed: Int ->
    headerImageContent(needClipShape, composer, changed)
  })

  /**
   * Body slot of activityTitleContent, drawn by bodyTextContent.
   */
  private val bodyTextLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1322565810, false, { composer: Composer, changed: Int ->
    bodyTextContent(composer, changed)
  })

  /**
   * Content of the vertical set in verticalButtonsContent; it runs actionButtonsWithTitleContent,
   * which wires the third pair of click handlers.
   */
  private val actionButtonsLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1421230513, false, { composer: Composer, changed: Int ->
    actionButtonsWithTitleContent(composer, changed)
  })

  /**
   * Button slot of activityTitleContent; it runs verticalButtonsContent, which nests
   * actionButtonsLambda inside a CoreButtonSet.
   */
  private val buttonSetLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      895296081, false, { composer: Composer, changed: Int ->
    verticalButtonsContent(composer, changed)
  })

  /**
   * Screen with the globe header from headerImageLambda, the body from bodyTextLambda and the
   * buttons from buttonSetLambda.
   */
  private val activityTitleLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1017017657, false, { composer: Composer, changed: Int ->
    activityTitleContent(composer, changed)
  })

  /**
   * Header slot of activityTitleWithImageContent, and the only header field whose method hands
   * needClipShape on to the view it draws.
   */
  private val clipHeaderImageLambda: Function3<Boolean, Composer, Int, Any?> = composableLambdaInstance(
      372678342, false, { needClipShape: Boolean, composer: Composer, changed: Int ->
    clipHeaderImageContent(needClipShape, composer, changed)
  })

  /**
   * Body slot of activityTitleWithImageContent, drawn by bodyOnlyContent.
   */
  private val bodyOnlyLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -378689287, false, { composer: Composer, changed: Int ->
    bodyOnlyContent(composer, changed)
  })

  /**
   * Runs actionButtonsWithFooterContent, whose buttons call the fourth handler pair;
   * buttonSetOnlyContent places it inside its CoreButtonSet.
   */
  private val actionButtonsWithHeaderLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1595240260, false, { composer: Composer, changed: Int ->
    actionButtonsWithFooterContent(composer, changed)
  })

  /**
   * Button slot of activityTitleWithImageContent, drawn by buttonSetOnlyContent.
   */
  private val buttonSetOnlyLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -255785350, false, { composer: Composer, changed: Int ->
    buttonSetOnlyContent(composer, changed)
  })

  /**
   * Screen whose header comes from clipHeaderImageLambda, so it is the one screen that draws
   * ClipHeaderImageView.
   */
  private val activityTitleWithImageLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1294983534, false, { composer: Composer, changed: Int ->
    activityTitleWithImageContent(composer, changed)
  })

  /**
   * Beaker header slot of activityTitleWithHeaderContent; it ignores the clip flag it is given.
   */
  private val imageLambda: Function3<Boolean, Composer, Int, Any?> = composableLambdaInstance(
      2079887366, false, { needClipShape: Boolean, composer: Composer, changed: Int ->
    imageContent(needClipShape, composer, changed)
  })

  /**
   * Body slot of activityTitleWithHeaderContent, drawn by bodyTextWithTitleContent.
   */
  private val bodyTextWithTitleLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1570101625, false, { composer: Composer, changed: Int ->
    bodyTextWithTitleContent(composer, changed)
  })

  /**
   * Runs actionButtonsWithHeaderContent, whose buttons call the second handler pair;
   * buttonSetWithTitleContent holds it.
   */
  private val actionButtonsWithNoticeLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      695721084, false, { composer: Composer, changed: Int ->
    actionButtonsWithHeaderContent(composer, changed)
  })

  /**
   * Button slot of activityTitleWithHeaderContent, drawn by buttonSetWithTitleContent.
   */
  private val buttonSetWithTitleLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -578299206, false, { composer: Composer, changed: Int ->
    buttonSetWithTitleContent(composer, changed)
  })

  /**
   * Builds the beaker-header screen by calling activityTitleWithHeaderContent, not a button
   * method.
   */
  private val actionButtonsWithFooterLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1479625938, false, { composer: Composer, changed: Int ->
    activityTitleWithHeaderContent(composer, changed)
  })

  /**
   * Body slot of activityTitleNoImageContent, drawn by headerBodyContent.
   */
  private val bodyTextWithHeaderLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1290802816, false, { composer: Composer, changed: Int ->
    headerBodyContent(composer, changed)
  })

  /**
   * Runs actionButtonsWithNoticeContent, the fifth handler pair; it is the content of
   * buttonSetNoTitleContent's set.
   */
  private val buttonSetNoTitleLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -2062538979, false, { composer: Composer, changed: Int ->
    actionButtonsWithNoticeContent(composer, changed)
  })

  /**
   * Button slot of activityTitleNoImageContent; it calls buttonSetNoTitleContent.
   */
  private val actionButtonsNoTitleLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      805857567, false, { composer: Composer, changed: Int ->
    buttonSetNoTitleContent(composer, changed)
  })

  /**
   * Screen built by activityTitleNoImageContent, which passes null as its header.
   */
  private val activityTitleNoImageLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1344515065, false, { composer: Composer, changed: Int ->
    activityTitleNoImageContent(composer, changed)
  })

  /**
   * Body slot of activityTitleWithBodyContent; it calls bodyTextWithNoticeContent.
   */
  private val activityTitleWithBodyLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1236567993, false, { composer: Composer, changed: Int ->
    bodyTextWithNoticeContent(composer, changed)
  })

  /**
   * Content of buttonSetContent's set; it runs actionButtonsContent, the first handler pair.
   */
  private val buttonSetWrapperLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      172476490, false, { composer: Composer, changed: Int ->
    actionButtonsContent(composer, changed)
  })

  /**
   * Button slot of activityTitleWithBodyContent; it calls buttonSetContent and draws both buttons,
   * not only a neutral one.
   */
  private val neutralActionLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      235710600, false, { composer: Composer, changed: Int ->
    buttonSetContent(composer, changed)
  })

  /**
   * Builds the second header-less screen through activityTitleWithBodyContent.
   */
  private val actionButtonsTitleLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      797868704, false, { composer: Composer, changed: Int ->
    activityTitleWithBodyContent(composer, changed)
  })

  /**
   * Draws the globe-header screen when the composer does not skip. It passes headerImageLambda,
   * bodyTextLambda and buttonSetLambda as slots, progress dots built from 0 and 4, and cancel and
   * back flags both true.
   */
  private fun activityTitleContent(composer: Composer, changed: Int) {
    // This gate is shared by every method with only composer and changed. It runs unless changed
    // and 3 equals 2: changed = 0 gives 0 and runs, and changed = 2 gives 2, so the composer may
    // skip into the else branch.
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      // Trace start and end each check isTraceInProgress, so with tracing off neither call runs.
      // The key matches the one given to composableLambdaInstance for activityTitleLambda.
      if (isTraceInProgress()) {
        traceEventStart(1017017657, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$1017017657.<anonymous> (CapturedWorkflowView.kt:76)")
      }
      // The second argument is null, the two Booleans after it are false, and the trailing 0 and
      // 0b00001110 are the same in all five capturedWorkflowView calls. Changing one screen's call
      // therefore leaves it unlike the others.
      capturedWorkflowView(
          CapturedWorkflowDetails(activityTitle = "Activity Title", headerImageContent
              = `ComposableSingletons$CapturedWorkflowViewKt`.headerImageLambda,
              bodyContent = `ComposableSingletons$CapturedWorkflowViewKt`.bodyTextLambda,
              buttonContent = `ComposableSingletons$CapturedWorkflowViewKt`.buttonSetLambda,
              progressDots = ProgressDotDetails(0, 4), showCancelButton = true,
              showBackButton = true), null, false, false, composer,
          0, 0b00001110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Lets the composer keep what this group produced last time instead of rebuilding the
      // screen.
      composer.skipToGroupEnd()
    }
  }

  /**
   * Body slot of activityTitleNoImageContent. It makes the same BasicBodyView call as the other
   * four body methods: header and content text set, subHeading, extraText and extraView null.
   */
  private fun headerBodyContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1290802816, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$1290802816.<anonymous> (CapturedWorkflowView.kt:193)")
      }
      // The trailing 390 and 26 are identical at all five BasicBodyView calls in this object.
      BasicBodyView(contentHeader = "Header text", subHeading = null, contentText =
          "Content text", extraText = null, extraView = null, composer, 390, 26)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Body slot of activityTitleContent, reached through bodyTextLambda.
   */
  private fun bodyTextContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1322565810, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$1322565810.<anonymous> (CapturedWorkflowView.kt:82)")
      }
      BasicBodyView(contentHeader = "Header text", subHeading = null, contentText =
          "Content text", extraText = null, extraView = null, composer, 390, 26)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Builds the beaker-header screen. imageLambda fills the header, bodyTextWithTitleLambda the
   * body and buttonSetWithTitleLambda the buttons; the other arguments match activityTitleContent.
   */
  private fun activityTitleWithHeaderContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1479625938, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$1479625938.<anonymous> (CapturedWorkflowView.kt:152)")
      }
      capturedWorkflowView(
          CapturedWorkflowDetails(activityTitle = "Activity Title", headerImageContent
              = `ComposableSingletons$CapturedWorkflowViewKt`.imageLambda, bodyContent =
              `ComposableSingletons$CapturedWorkflowViewKt`.bodyTextWithTitleLambda,
              buttonContent = `ComposableSingletons$CapturedWorkflowViewKt`.buttonSetWithTitleLambda,
              progressDots = ProgressDotDetails(0, 4), showCancelButton = true, showBackButton
              = true), null, false, false, composer, 0, 0b00001110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Body slot of activityTitleWithHeaderContent, reached through bodyTextWithTitleLambda.
   */
  private fun bodyTextWithTitleContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1570101625, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$1570101625.<anonymous> (CapturedWorkflowView.kt:158)")
      }
      BasicBodyView(contentHeader = "Header text", subHeading = null, contentText =
          "Content text", extraText = null, extraView = null, composer, 390, 26)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Emits the positive and then the neutral StandardButton inside buttonSetContent's vertical set,
   * wired to onFirstPositiveAction and onFirstNeutralAction.
   */
  private fun actionButtonsContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(172476490, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$172476490.<anonymous> (CapturedWorkflowView.kt:235)")
      }
      // Click handlers are stored in the composition and reused on recomposition
      var positiveClick = composer.rememberedValue()
      // Composer.Empty means this slot holds nothing yet, which happens when the group is first
      // composed. The new lambda is then stored, so later passes return the same instance and
      // StandardButton receives an unchanged onClick.
      if (positiveClick === Composer.Empty) {
        positiveClick = { -> this.onFirstPositiveAction() }
        composer.updateRememberedValue(positiveClick)
      }
      // Among the named arguments, only text, priority and onClick differ between the two buttons:
      // priority is null here and TernaryPriority.Secondary on the neutral one.
      StandardButton(text = "Positive Action", icon = null, positiveMark = null,
          focusable = null, passingThrough = null, priority = null, prominent = null,
          backgroundColor = null, textColor = null, textAllCaps = false, textFontWeight =
              null, contentPadding = null, cornerRadius = null, testMode = false, additionBusy
          = false, accessibilityIdDiagnosticExtension = null, onClick =
          positiveClick as () -> Unit, composer, 6, 1572864, 65534)
      // Each rememberedValue call reads the next slot of the current group in call order. This
      // read gets the neutral handler only because it comes after the positive one.
      var neutralClick = composer.rememberedValue()
      if (neutralClick === Composer.Empty) {
        neutralClick = { -> this.onFirstNeutralAction() }
        composer.updateRememberedValue(neutralClick)
      }
      StandardButton(text = "Neutral Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = TernaryPriority.Secondary, prominent =
          null, backgroundColor = null, textColor = null, textAllCaps = false,
          textFontWeight = null, contentPadding = null, cornerRadius = null, testMode =
          false, additionBusy = false, accessibilityIdDiagnosticExtension = null, onClick =
          neutralClick as () -> Unit, composer, 196614, 1572864, 65502)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Click target of the positive button in actionButtonsContent; its body is empty, so a tap runs
   * no further code.
   */
  private fun onFirstPositiveAction() {
  }

  /**
   * Click target of the neutral button in actionButtonsContent; its body is empty.
   */
  private fun onFirstNeutralAction() {
  }

  /**
   * Draws the beaker header for activityTitleWithHeaderContent.
   */
  private fun imageContent(needClipShape: Boolean, composer: Composer, changed: Int) {
    // The mask differs from the two-argument methods: the body runs unless changed and 17 equals
    // 16. For example, changed = 16 lets the composer skip, while 0 or 17 runs the body.
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(2079887366, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$2079887366.<anonymous> (CapturedWorkflowView.kt:155)")
      }
      BasicHeaderImageView(drawable = R.drawable.beaker, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Button slot of activityTitleWithBodyContent: a vertical CoreButtonSet with zero horizontal
   * spacing whose content, buttonSetWrapperLambda, runs actionButtonsContent.
   */
  private fun buttonSetContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(235710600, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$235710600.<anonymous> (CapturedWorkflowView.kt:234)")
      }
      // All five CoreButtonSet calls here pass the same null modifiers, Vertical direction, 0.0F
      // spacing and trailing 24960 and 11; only the content field differs.
      CoreButtonSet(vModifier = null, hModifier = null, layoutDirection =
          CoreButtonSetLayoutDirection.Vertical, horizontalArrangementSpaceBetween = 0.0F,
          content = `ComposableSingletons$CapturedWorkflowViewKt`.buttonSetWrapperLambda,
          composer, 24960, 11)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Header of activityTitleWithImageContent. Unlike the beaker and globe header methods, it tracks
   * needClipShape and passes it to ClipHeaderImageView with the hospital-building drawable.
   */
  private fun clipHeaderImageContent(needClipShape: Boolean, composer: Composer, changed: Int) {
    // dirty starts as the caller's flags and gains this method's own verdict on needClipShape when
    // the caller left that undecided.
    var dirty = changed
    // When both 0b0110 bits are zero, the caller gave no verdict, so composer.changed compares
    // needClipShape with the value stored last time. A difference sets 0b0100 and a match sets
    // 0b0010; changed = 0 with a flipped flag gives dirty = 4.
    if ((changed and 0b0110) == 0) {
      dirty = dirty or (if (composer.changed(needClipShape)) 0b0100 else 0b0010)
    }
    // The body runs unless dirty and 19 equals 18. For example, changed = 0 with needClipShape
    // unchanged gives dirty = 2, and 2 and 19 = 2, which is not 18, so the body still runs.
    if (composer.shouldExecute(dirty and 0b0010011 != 0b0010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(372678342, dirty, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$372678342.<anonymous> (CapturedWorkflowView.kt:115)")
      }
      // (dirty shl 3) and 0b01110000 moves the needClipShape flags three bits up and drops every
      // other bit: dirty = 4 becomes 32 and dirty = 2 becomes 16.
      ClipHeaderImageView(drawable = R.drawable.wp_globe_hospitalbuilding, needClipShape
          = needClipShape, composer, (dirty shl 3) and 0b01110000)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Emits the positive and then the neutral button for buttonSetWithTitleContent's set, reached
   * through actionButtonsWithNoticeLambda and wired to the second handler pair.
   */
  private fun actionButtonsWithHeaderContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(695721084, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$695721084.<anonymous> (CapturedWorkflowView.kt:165)")
      }
      // Click handlers are stored in the composition and reused on recomposition
      var positiveClick = composer.rememberedValue()
      // On the first pass this slot holds Composer.Empty, so a lambda calling
      // onSecondPositiveAction is stored. The cast in the StandardButton call is needed because
      // rememberedValue returns Any?.
      if (positiveClick === Composer.Empty) {
        positiveClick = { -> this.onSecondPositiveAction() }
        composer.updateRememberedValue(positiveClick)
      }
      StandardButton(text = "Positive Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = null, prominent = null, backgroundColor =
          null, textColor = null, textAllCaps = false, textFontWeight = null, contentPadding
          = null, cornerRadius = null, testMode = false, additionBusy = false,
          accessibilityIdDiagnosticExtension = null, onClick =
          positiveClick as () -> Unit, composer, 6, 1572864, 65534)
      // Reads the slot after the positive handler's, so this read must stay second for the neutral
      // lambda to come back on recomposition.
      var neutralClick = composer.rememberedValue()
      if (neutralClick === Composer.Empty) {
        neutralClick = { -> this.onSecondNeutralAction() }
        composer.updateRememberedValue(neutralClick)
      }
      StandardButton(text = "Neutral Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = TernaryPriority.Secondary, prominent =
          null, backgroundColor = null, textColor = null, textAllCaps = false,
          textFontWeight = null, contentPadding = null, cornerRadius = null, testMode =
          false, additionBusy = false, accessibilityIdDiagnosticExtension = null, onClick =
          neutralClick as () -> Unit, composer, 196614, 1572864, 65502)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Click target of the positive button in actionButtonsWithHeaderContent; its body is empty.
   */
  private fun onSecondPositiveAction() {
  }

  /**
   * Click target of the neutral button in actionButtonsWithHeaderContent; its body is empty.
   */
  private fun onSecondNeutralAction() {
  }

  /**
   * Second header-less screen: headerImageContent is null, activityTitleWithBodyLambda
   * (bodyTextWithNoticeContent) fills the body, and neutralActionLambda (buttonSetContent) fills
   * the buttons.
   */
  private fun activityTitleWithBodyContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(797868704, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$797868704.<anonymous> (CapturedWorkflowView.kt:224)")
      }
      capturedWorkflowView(
          CapturedWorkflowDetails(activityTitle = "Activity Title", headerImageContent
              = null, bodyContent = `ComposableSingletons$CapturedWorkflowViewKt`.activityTitleWithBodyLambda,
              buttonContent = `ComposableSingletons$CapturedWorkflowViewKt`.neutralActionLambda,
              progressDots = ProgressDotDetails(0, 4), showCancelButton = true, showBackButton
              = true), null, false, false, composer, 0, 0b00001110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Button slot of activityTitleNoImageContent. Its content, buttonSetNoTitleLambda, runs
   * actionButtonsWithNoticeContent, so its buttons call the fifth handler pair.
   */
  private fun buttonSetNoTitleContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(805857567, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$805857567.<anonymous> (CapturedWorkflowView.kt:199)")
      }
      CoreButtonSet(vModifier = null, hModifier = null, layoutDirection =
          CoreButtonSetLayoutDirection.Vertical, horizontalArrangementSpaceBetween = 0.0F,
          content = `ComposableSingletons$CapturedWorkflowViewKt`.buttonSetNoTitleLambda, composer, 24960, 11)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Button slot of activityTitleContent. The set holds actionButtonsLambda, so its buttons call
   * the third handler pair.
   */
  private fun verticalButtonsContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(895296081, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$895296081.<anonymous> (CapturedWorkflowView.kt:88)")
      }
      CoreButtonSet(vModifier = null, hModifier = null, layoutDirection =
          CoreButtonSetLayoutDirection.Vertical, horizontalArrangementSpaceBetween = 0.0F,
          content = `ComposableSingletons$CapturedWorkflowViewKt`.actionButtonsLambda, composer,
          24960, 11)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Body slot of activityTitleWithBodyContent, reached through activityTitleWithBodyLambda.
   */
  private fun bodyTextWithNoticeContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1236567993, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-1236567993.<anonymous> (CapturedWorkflowView.kt:228)")
      }
      BasicBodyView(contentHeader = "Header text", subHeading = null, contentText =
          "Content text", extraText = null, extraView = null, composer, 390, 26)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Builds the screen whose header is clipHeaderImageLambda, so its ClipHeaderImageView is the
   * only header that receives needClipShape. Its body is bodyOnlyLambda and its buttons are
   * buttonSetOnlyLambda.
   */
  private fun activityTitleWithImageContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1294983534, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-1294983534.<anonymous> (CapturedWorkflowView.kt:112)")
      }
      capturedWorkflowView(
          CapturedWorkflowDetails(activityTitle = "Activity Title", headerImageContent
              = `ComposableSingletons$CapturedWorkflowViewKt`.clipHeaderImageLambda,
              bodyContent = `ComposableSingletons$CapturedWorkflowViewKt`.bodyOnlyLambda,
              buttonContent = `ComposableSingletons$CapturedWorkflowViewKt`.buttonSetOnlyLambda,
              progressDots = ProgressDotDetails(0, 4), showCancelButton = true, showBackButton
              = true), null, false, false, composer, 0, 0b00001110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * First header-less screen: headerImageContent is null, bodyTextWithHeaderLambda fills the body
   * and actionButtonsNoTitleLambda fills the buttons. Progress and flag arguments match the other
   * screens.
   */
  private fun activityTitleNoImageContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1344515065, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-1344515065.<anonymous> (CapturedWorkflowView.kt:189)")
      }
      capturedWorkflowView(
          CapturedWorkflowDetails(activityTitle = "Activity Title", headerImageContent
              = null, bodyContent = `ComposableSingletons$CapturedWorkflowViewKt`.bodyTextWithHeaderLambda,
              buttonContent = `ComposableSingletons$CapturedWorkflowViewKt`.actionButtonsNoTitleLambda,
              progressDots = ProgressDotDetails(0, 4), showCancelButton = true, showBackButton
              = true), null, false, false, composer, 0, 0b00001110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Emits the positive and then the neutral button inside verticalButtonsContent's set, wired to
   * onThirdPositiveAction and onThirdNeutralAction.
   */
  private fun actionButtonsWithTitleContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1421230513, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-1421230513.<anonymous> (CapturedWorkflowView.kt:89)")
      }
      // Click handlers are stored in the composition and reused on recomposition
      var positiveClick = composer.rememberedValue()
      // When the slot is empty on the first pass, the lambda calling onThirdPositiveAction is
      // created and stored; every later recomposition reuses it.
      if (positiveClick === Composer.Empty) {
        positiveClick = { -> this.onThirdPositiveAction() }
        composer.updateRememberedValue(positiveClick)
      }
      StandardButton(text = "Positive Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = null, prominent = null, backgroundColor =
          null, textColor = null, textAllCaps = false, textFontWeight = null, contentPadding
          = null, cornerRadius = null, testMode = false, additionBusy = false,
          accessibilityIdDiagnosticExtension = null, onClick =
          positiveClick as () -> Unit, composer, 6, 1572864, 65534)
      // The second remembered slot in this group; it holds the neutral handler only because it is
      // read after the positive one.
      var neutralClick = composer.rememberedValue()
      if (neutralClick === Composer.Empty) {
        neutralClick = { -> this.onThirdNeutralAction() }
        composer.updateRememberedValue(neutralClick)
      }
      StandardButton(text = "Neutral Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = TernaryPriority.Secondary, prominent =
          null, backgroundColor = null, textColor = null, textAllCaps = false,
          textFontWeight = null, contentPadding = null, cornerRadius = null, testMode =
          false, additionBusy = false, accessibilityIdDiagnosticExtension = null, onClick =
          neutralClick as () -> Unit, composer, 196614, 1572864, 65502)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Click target of the positive button in actionButtonsWithTitleContent; its body is empty.
   */
  private fun onThirdPositiveAction() {
  }

  /**
   * Click target of the neutral button in actionButtonsWithTitleContent; its body is empty.
   */
  private fun onThirdNeutralAction() {
  }

  /**
   * Draws the globe header of activityTitleContent with BasicHeaderImageView. It uses the same
   * drawable as clipHeaderImageContent but passes no clip flag on.
   */
  private fun headerImageContent(needClipShape: Boolean, composer: Composer, changed: Int) {
    // Same gate as imageContent: changed and 17 equal to 16 lets the composer skip, and any other
    // value runs the body.
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1536620667, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-1536620667.<anonymous> (CapturedWorkflowView.kt:79)")
      }
      BasicHeaderImageView(drawable = R.drawable.wp_globe_hospitalbuilding, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Emits the positive and then the neutral button inside buttonSetOnlyContent's set, reached
   * through actionButtonsWithHeaderLambda and wired to the fourth handler pair.
   */
  private fun actionButtonsWithFooterContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1595240260, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-1595240260.<anonymous> (CapturedWorkflowView.kt:125)")
      }
      // Click handlers are stored in the composition and reused on recomposition
      var positiveClick = composer.rememberedValue()
      // A stored lambda calling onFourthPositiveAction is created only when the slot is still
      // Composer.Empty.
      if (positiveClick === Composer.Empty) {
        positiveClick = { -> this.onFourthPositiveAction() }
        composer.updateRememberedValue(positiveClick)
      }
      StandardButton(text = "Positive Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = null, prominent = null, backgroundColor =
          null, textColor = null, textAllCaps = false, textFontWeight = null, contentPadding
          = null, cornerRadius = null, testMode = false, additionBusy = false,
          accessibilityIdDiagnosticExtension = null, onClick =
          positiveClick as () -> Unit, composer, 6, 1572864, 65534)
      // Follows the positive handler's slot, so it reads back the neutral handler stored on the
      // first pass.
      var neutralClick = composer.rememberedValue()
      if (neutralClick === Composer.Empty) {
        neutralClick = { -> this.onFourthNeutralAction() }
        composer.updateRememberedValue(neutralClick)
      }
      StandardButton(text = "Neutral Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = TernaryPriority.Secondary, prominent =
          null, backgroundColor = null, textColor = null, textAllCaps = false,
          textFontWeight = null, contentPadding = null, cornerRadius = null, testMode =
          false, additionBusy = false, accessibilityIdDiagnosticExtension = null, onClick =
          neutralClick as () -> Unit, composer, 196614, 1572864, 65502)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Click target of the positive button in actionButtonsWithFooterContent; its body is empty.
   */
  private fun onFourthPositiveAction() {
  }

  /**
   * Click target of the neutral button in actionButtonsWithFooterContent; its body is empty.
   */
  private fun onFourthNeutralAction() {
  }

  /**
   * Emits the positive and then the neutral button inside buttonSetNoTitleContent's set, reached
   * through buttonSetNoTitleLambda and wired to the fifth handler pair.
   */
  private fun actionButtonsWithNoticeContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-2062538979, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-2062538979.<anonymous> (CapturedWorkflowView.kt:200)")
      }
      // Click handlers are stored in the composition and reused on recomposition
      var positiveClick = composer.rememberedValue()
      // A stored lambda calling onFifthPositiveAction is created only when the slot is still
      // Composer.Empty.
      if (positiveClick === Composer.Empty) {
        positiveClick = { -> this.onFifthPositiveAction() }
        composer.updateRememberedValue(positiveClick)
      }
      StandardButton(text = "Positive Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = null, prominent = null, backgroundColor =
          null, textColor = null, textAllCaps = false, textFontWeight = null, contentPadding
          = null, cornerRadius = null, testMode = false, additionBusy = false,
          accessibilityIdDiagnosticExtension = null, onClick =
          positiveClick as () -> Unit, composer, 6, 1572864, 65534)
      // Follows the positive handler's slot, so it reads back the neutral handler stored on the
      // first pass.
      var neutralClick = composer.rememberedValue()
      if (neutralClick === Composer.Empty) {
        neutralClick = { -> this.onFifthNeutralAction() }
        composer.updateRememberedValue(neutralClick)
      }
      StandardButton(text = "Neutral Action", icon = null, positiveMark = null, focusable
          = null, passingThrough = null, priority = TernaryPriority.Secondary, prominent =
          null, backgroundColor = null, textColor = null, textAllCaps = false,
          textFontWeight = null, contentPadding = null, cornerRadius = null, testMode =
          false, additionBusy = false, accessibilityIdDiagnosticExtension = null, onClick =
          neutralClick as () -> Unit, composer, 196614, 1572864, 65502)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Click target of the positive button in actionButtonsWithNoticeContent; its body is empty.
   */
  private fun onFifthPositiveAction() {
  }

  /**
   * Click target of the neutral button in actionButtonsWithNoticeContent; its body is empty.
   */
  private fun onFifthNeutralAction() {
  }

  /**
   * Button slot of activityTitleWithImageContent; its set holds actionButtonsWithHeaderLambda,
   * which runs actionButtonsWithFooterContent.
   */
  private fun buttonSetOnlyContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-255785350, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-255785350.<anonymous> (CapturedWorkflowView.kt:124)")
      }
      CoreButtonSet(vModifier = null, hModifier = null, layoutDirection =
          CoreButtonSetLayoutDirection.Vertical, horizontalArrangementSpaceBetween = 0.0F,
          content = `ComposableSingletons$CapturedWorkflowViewKt`.actionButtonsWithHeaderLambda,
          composer, 24960, 11)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Body slot of activityTitleWithImageContent, reached through bodyOnlyLambda.
   */
  private fun bodyOnlyContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-378689287, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-378689287.<anonymous> (CapturedWorkflowView.kt:118)")
      }
      BasicBodyView(contentHeader = "Header text", subHeading = null, contentText =
          "Content text", extraText = null, extraView = null, composer, 390, 26)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Button slot of activityTitleWithHeaderContent; its set holds actionButtonsWithNoticeLambda,
   * which runs actionButtonsWithHeaderContent and the second handler pair.
   */
  private fun buttonSetWithTitleContent(composer: Composer, changed: Int) {
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-578299206, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}CapturedWorkflowViewKt.lambda$-578299206.<anonymous> (CapturedWorkflowView.kt:164)")
      }
      CoreButtonSet(vModifier = null, hModifier = null, layoutDirection =
          CoreButtonSetLayoutDirection.Vertical, horizontalArrangementSpaceBetween = 0.0F,
          content =
          `ComposableSingletons$CapturedWorkflowViewKt`.actionButtonsWithNoticeLambda, composer, 24960, 11)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
