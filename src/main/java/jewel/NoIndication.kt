package jewel

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/** An indication that draws nothing, for clickable text and rows that show their state otherwise. */
data object NoIndication : IndicationNodeFactory {
  /**
   * Every interaction source gets a fresh empty node, so nothing is ever drawn.
   */
  override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}
}
