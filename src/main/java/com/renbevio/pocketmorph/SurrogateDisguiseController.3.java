package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
   private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<String, Optional<Field>>();
   private static final ConcurrentMap<String, Optional<Method>> DATA_TRACKER_SET_METHOD_CACHE = new ConcurrentHashMap<String, Optional<Method>>();
   private static final ConcurrentMap<String, Optional<Object>> POSE_ENUM_CACHE = new ConcurrentHashMap<String, Optional<Object>>();
   @Nullable
   private static volatile Class<?> POSE_TYPE_CLASS_CACHE;

   @Nullable
   public static String resolvePlayerSleepingLikeReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         try {
            if (player.method_18376() == class_4050.field_18078) {
               return "entityPose";
            }
         } catch (Throwable e) {
         }

         Object sleeping = invokeZeroArg(player, "isSleeping");
         if (sleeping instanceof Boolean && (Boolean)sleeping) {
            return "isSleeping";
         } else {
            String sleepingPositionReason = resolveSleepingPositionLikeReason(player);
            if (sleepingPositionReason != null) {
               return sleepingPositionReason;
            } else {
               String sleepTimerReason = resolveSleepTimerLikeReason(player);
               if (sleepTimerReason != null) {
                  return sleepTimerReason;
               } else {
                  String localSleepScreenReason = resolveLocalClientSleepingScreenReason(player);
                  return localSleepScreenReason != null ? localSleepScreenReason : null;
               }
            }
         }
      }
   }

   @Nullable
   private static String resolveSleepingPositionLikeReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         Object pos = firstNonNull(
            invokeZeroArg(player, "getSleepingPosition"),
            invokeZeroArg(player, "getSleepingPos"),
            invokeZeroArg(player, "getBedPosition"),
            invokeZeroArg(player, "getBedPos"),
            readFieldRecursive(player, "sleepingPosition"),
            readFieldRecursive(player, "sleepingPos"),
            readFieldRecursive(player, "bedPosition"),
            readFieldRecursive(player, "bedPos")
         );
         if (pos instanceof Optional<?> optional) {
            return optional.isPresent() ? "sleepingPosition" : null;
         } else {
            return pos instanceof class_2338 ? "sleepingPosition" : null;
         }
      }
   }

   @Nullable
   private static String resolveSleepTimerLikeReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         Object value = firstNonNull(
            invokeZeroArg(player, "getSleepTimer"),
            invokeZeroArg(player, "getSleepingTicks"),
            invokeZeroArg(player, "getSleepTicks"),
            readFieldRecursive(player, "sleepTimer"),
            readFieldRecursive(player, "sleepingTimer"),
            readFieldRecursive(player, "sleepingTicks"),
            readFieldRecursive(player, "sleepTicks")
         );
         return value instanceof Number && ((Number)value).intValue() > 0 ? "sleepTimer" : null;
      }
   }

   @Nullable
   private static String resolveLocalClientSleepingScreenReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         try {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 == player) {
               if (client.field_1755 == null) {
                  return null;
               } else {
                  Object screen = client.field_1755;
                  String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
                  String simpleName = screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                  if (!className.contains("sleep") && !simpleName.contains("sleep")) {
                     if ("net.minecraft.class_423".equals(className) || "class_423".equals(simpleName)) {
                        return "localSleepScreenClass423";
                     } else {
                        String screenText = String.valueOf(screen).toLowerCase(Locale.ROOT);
                        return (className.contains("bed") || simpleName.contains("bed") || screenText.contains("bed"))
                              && (className.contains("chat") || simpleName.contains("chat") || screenText.contains("chat"))
                           ? "localSleepScreenBedChat"
                           : null;
                     }
                  } else {
                     return "localSleepScreen";
                  }
               }
            } else {
               return null;
            }
         } catch (Throwable ignored) {
            return null;
         }
      }
   }

   private static void dampMotion(class_1297 entity, class_742 player) {
      class_243 pv = player.method_18798();
      class_243 damped = new class_243(pv.field_1352 * 0.65, pv.field_1351 * 0.65, pv.field_1350 * 0.65);
      entity.method_18799(damped);
      entity.field_6037 = false;
      entity.field_5976 = false;
      entity.field_5992 = false;
      entity.field_36331 = false;
      if (entity instanceof class_1309 living && living.method_6059(class_1294.field_5902)) {
         living.method_6016(class_1294.field_5902);
      }
   }

   private static void updateTrackedBoolean(class_1297 entity, boolean value, String... fieldNames) {
      try {
         Object tracker = entity.method_5841();
         Object tracked = null;

         for (String fieldName : fieldNames) {
            Field field = findField(entity.getClass(), fieldName);
            if (field != null) {
               tracked = field.get(null);
               if (tracked != null) {
                  break;
               }
            }
         }

         if (tracked != null) {
            Method setter = findDataTrackerSetMethod(tracker.getClass(), tracked);
            if (setter != null) {
               setter.invoke(tracker, tracked, value);
            }
         }
      } catch (Throwable e) {
      }
   }

   private static void updateTrackedPose(class_1297 entity, String... poseNames) {
      try {
         Object tracker = entity.method_5841();
         Field field = findField(entity.getClass(), "POSE_TYPE");
         if (field == null) {
            return;
         }

         Object tracked = field.get(null);
         if (tracked == null) {
            return;
         }

         Object pose = resolvePoseEnum(poseNames);
         if (pose == null) {
            return;
         }

         Method setter = findDataTrackerSetMethod(tracker.getClass(), tracked);
         if (setter != null) {
            setter.invoke(tracker, tracked, pose);
         }
      } catch (Throwable e) {
      }
   }

   @Nullable
   private static Object resolvePoseEnum(String... poseNames) {
      try {
         Class<?> poseClass = POSE_TYPE_CLASS_CACHE;
         if (poseClass == null) {
            poseClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            POSE_TYPE_CLASS_CACHE = poseClass;
         }

         Class<? extends Enum> enumClass = poseClass.asSubclass(Enum.class);

         for (String poseName : poseNames) {
            if (poseName != null && !poseName.isBlank()) {
               String key = classCachePrefix(enumClass) + "#" + poseName;
               Optional<Object> cached = POSE_ENUM_CACHE.computeIfAbsent(
                  key,
                  ignored -> {
                     try {
                        return Optional.of(Enum.valueOf(enumClass, poseName));
                     } catch (Throwable t) {
                        return Optional.empty();
                     }
                  }
               );
               if (cached.isPresent()) {
                  return cached.get();
               }
            }
         }

         return null;
      } catch (Throwable e) {
         return null;
      }
   }

   @Nullable
   private static Method findDataTrackerSetMethod(Class<?> trackerClass, Object tracked) {
      if (trackerClass != null && tracked != null) {
         String key = classCachePrefix(trackerClass) + "#set#" + classCachePrefix(tracked.getClass());
         Optional<Method> cached = DATA_TRACKER_SET_METHOD_CACHE.computeIfAbsent(
            key,
            ignored -> {
               for (Method m : trackerClass.getMethods()) {
                  if (m.getName().equals("set") && m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(tracked)) {
                     try {
                        m.setAccessible(true);
                     } catch (Throwable e) {
                     }

                     return Optional.of(m);
                  }
               }

               return Optional.empty();
            }
         );
         return cached.orElse(null);
      } else {
         return null;
      }
   }

   private static Field findField(Class<?> type, String name) {
      if (type != null && name != null) {
         String key = classCachePrefix(type) + "#" + name;
         return FIELD_CACHE.computeIfAbsent(
               key,
               ignored -> {
                  Class<?> current = type;

                  while (current != null) {
                     try {
                        Field field = current.getDeclaredField(name);
                        field.setAccessible(true);
                        return Optional.of(field);
                     } catch (NoSuchFieldException ignoredNoField) {
                        current = current.getSuperclass();
                     } catch (Throwable ignoredAccess) {
                        return Optional.empty();
                     }
                  }

                  return Optional.empty();
               }
            )
            .orElse(null);
      } else {
         return null;
      }
   }
}
